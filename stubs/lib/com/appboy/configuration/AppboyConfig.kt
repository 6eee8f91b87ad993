// Stand-in for the Braze (Appboy) marketing push SDK's configuration (com.appboy.configuration.AppboyConfig),
// which cannot be had here: the builder members that the SDK calls, holding the values it sets.
package com.appboy.configuration

/**
 * Holds only the six values its builder sets; the Braze SDK's builder offers many more settings
 * than these.
 */
class AppboyConfig private constructor(builder: Builder) {
    val apiKey: String? = builder.apiKey
    val customEndpoint: String? = builder.customEndpoint
    val isFirebaseCloudMessagingRegistrationEnabled: Boolean = builder.firebaseEnabled
    val firebaseCloudMessagingSenderIdKey: String? = builder.senderId
    val isAdmMessagingRegistrationEnabled: Boolean = builder.admEnabled
    val handlePushDeepLinksAutomatically: Boolean = builder.deepLinks

    class Builder {
        internal var apiKey: String? = null
        internal var customEndpoint: String? = null
        internal var firebaseEnabled = false
        internal var senderId: String? = null
        internal var admEnabled = false
        internal var deepLinks = false

        fun setApiKey(apiKey: String?) = apply { this.apiKey = apiKey }
        fun setCustomEndpoint(endpoint: String?) = apply { customEndpoint = endpoint }
        fun setIsFirebaseCloudMessagingRegistrationEnabled(enabled: Boolean) = apply { firebaseEnabled = enabled }
        fun setFirebaseCloudMessagingSenderIdKey(senderId: String?) = apply { this.senderId = senderId }
        fun setAdmMessagingRegistrationEnabled(enabled: Boolean) = apply { admEnabled = enabled }
        fun setHandlePushDeepLinksAutomatically(enabled: Boolean) = apply { deepLinks = enabled }
        fun build() = AppboyConfig(this)
    }
}
