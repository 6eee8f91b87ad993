/*
 * Opens the chat messaging screen from a given activity using the Zendesk chat engine. The
 * configuration enables the agent-availability check, an offline form and an end-chat menu action,
 * and the bot label comes from a string resource.
 */
package com.welnevan.android.session

import android.app.Activity
import com.welnevan.vahealthchat.R
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.chat.ChatMenuAction
import zendesk.messaging.MessagingActivity

class ZendeskChatLauncher : ChatLauncher {

    override fun launch(activity: Activity) {
        val configuration = ChatConfiguration.builder()
                .withChatMenuActions(ChatMenuAction.END_CHAT)
                .withAgentAvailabilityEnabled(true)
                .withOfflineFormEnabled(true)
                .build()

        // show starts the messaging activity on top of the caller with the configuration built
        // above.
        MessagingActivity.builder()
                .withEngines(ChatEngine.engine())
                .withMultilineResponseOptionsEnabled(true)
                .withBotLabelString(activity.getString(R.string.zendesk_bot_name))
                .show(activity, configuration)
    }

}
