package com.welnevan.androidsdk.brazeintegration

import androidx.annotation.Keep

/**
 * This class is used to hold Braze configuration information
 *
 * @property apiKey Braze API key.
 * @property urlEndpoint Braze custom endpoint.
 * @property senderId Firebase Cloud Messaging sender id.
 */
@Keep
class WelneVanBrazeConfig (var apiKey: String? = null,
                           var urlEndpoint: String? = null,
                           var senderId: String? = null)
