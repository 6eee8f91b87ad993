package com.welnevan.android.network

import com.welnevan.android.debug.DebugSettings

/**
 * Where the app's own API lives: the debug settings' API URL (the setting api_base_url unless
 * a debug action changed it).
 */
class ApiConfig(val baseUrl: String = settings?.getApiUrl() ?: "") {
    companion object {
        /** Set at start. */
        var settings: DebugSettings? = null
    }
}
