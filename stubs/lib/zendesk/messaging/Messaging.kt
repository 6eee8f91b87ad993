// Stand-in for the Zendesk classic Messaging UI (com.zendesk:messaging < 5.3), which is not served
// here: MessagingActivity's builder and a plain screen that shows the conversation's set-up.
package zendesk.messaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import zendesk.chat.ChatConfiguration

/**
 * Shows the set-up as text in a TextView instead of the Zendesk conversation screen. show() keeps
 * only the first ChatConfiguration and drops every other configuration, and the multiline option
 * changes nothing on screen.
 */
interface Engine {
    val id: String
}

class MessagingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_BOT_LABEL)
        setContentView(TextView(this).apply {
            id = android.R.id.message
            setPadding(32, 32, 32, 32)
            text = listOf(
                intent.getStringExtra(EXTRA_BOT_LABEL),
                "engines: " + intent.getStringArrayListExtra(EXTRA_ENGINES)?.joinToString(),
                "menu: " + intent.getStringArrayListExtra(EXTRA_MENU)?.joinToString(),
                "agent availability: " + intent.getBooleanExtra(EXTRA_AGENT_AVAILABILITY, false),
                "offline form: " + intent.getBooleanExtra(EXTRA_OFFLINE_FORM, false)
            ).joinToString("\n")
        })
    }

    class Builder {
        private val engines = ArrayList<String>()
        private var botLabel = "Answer Bot"
        private var multiline = false

        fun withEngines(vararg engines: Engine) = apply { this.engines += engines.map { it.id } }
        fun withMultilineResponseOptionsEnabled(enabled: Boolean) = apply { multiline = enabled }
        fun withBotLabelString(label: String) = apply { botLabel = label }

        fun intent(context: Context, chat: ChatConfiguration?): Intent = Intent(context, MessagingActivity::class.java)
            .putExtra(EXTRA_BOT_LABEL, botLabel)
            .putExtra(EXTRA_MULTILINE, multiline)
            .putStringArrayListExtra(EXTRA_ENGINES, engines)
            .putStringArrayListExtra(EXTRA_MENU, ArrayList(chat?.chatMenuActions?.map { it.name } ?: emptyList()))
            .putExtra(EXTRA_AGENT_AVAILABILITY, chat?.isAgentAvailabilityEnabled ?: false)
            .putExtra(EXTRA_OFFLINE_FORM, chat?.isOfflineFormEnabled ?: false)

        fun show(context: Context, vararg configurations: Any) =
            context.startActivity(intent(context, configurations.filterIsInstance<ChatConfiguration>().firstOrNull()))
    }

    companion object {
        private const val EXTRA_BOT_LABEL = "bot_label"
        private const val EXTRA_MULTILINE = "multiline"
        private const val EXTRA_ENGINES = "engines"
        private const val EXTRA_MENU = "menu"
        private const val EXTRA_AGENT_AVAILABILITY = "agent_availability"
        private const val EXTRA_OFFLINE_FORM = "offline_form"

        @JvmStatic
        fun builder() = Builder()
    }
}
