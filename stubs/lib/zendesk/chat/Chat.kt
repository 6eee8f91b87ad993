// Stand-in for the Zendesk Chat SDK v2 (com.zendesk:chat), which is not served here: the classes and
// members that the app calls. The chat engine holds the configuration that MessagingActivity shows.
package zendesk.chat

import zendesk.messaging.Engine

enum class ChatMenuAction { END_CHAT, CHAT_TRANSCRIPT }

class ChatConfiguration private constructor(
    val chatMenuActions: List<ChatMenuAction>,
    val isAgentAvailabilityEnabled: Boolean,
    val isOfflineFormEnabled: Boolean
) {
    class Builder {
        private var menuActions = listOf(ChatMenuAction.END_CHAT, ChatMenuAction.CHAT_TRANSCRIPT)
        private var agentAvailability = true
        private var offlineForm = true

        fun withChatMenuActions(vararg actions: ChatMenuAction) = apply { menuActions = actions.toList() }
        fun withAgentAvailabilityEnabled(enabled: Boolean) = apply { agentAvailability = enabled }
        fun withOfflineFormEnabled(enabled: Boolean) = apply { offlineForm = enabled }
        fun build() = ChatConfiguration(menuActions, agentAvailability, offlineForm)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class ChatEngine private constructor() : Engine {
    override val id: String = "zendesk.chat"

    companion object {
        @JvmStatic
        fun engine(): Engine = ChatEngine()
    }
}
