package com.welnevan.androidsdk.brazeintegration

import androidx.annotation.Keep

import com.appboy.AppboyLifecycleCallbackListener

/**
 * Lifecycle callback listener for the Braze SDK.
 */
@Keep
class WelneVanBrazeLifecycleCallbackListener(sessionHandlingEnabled: Boolean,
                                             inAppMessagingRegistrationEnabled: Boolean,
                                             inAppMessagingRegistrationBlocklist: Set<Class<*>>,
                                             sessionHandlingBlocklist: Set<Class<*>>
) : AppboyLifecycleCallbackListener(sessionHandlingEnabled, inAppMessagingRegistrationEnabled,
    inAppMessagingRegistrationBlocklist, sessionHandlingBlocklist)
