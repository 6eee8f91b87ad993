// Stand-in for the OpenTok Android SDK's com.opentok.android.Connection (the real SDK cannot be had here):
// one client's link to a video session.
package com.opentok.android

class Connection internal constructor(val connectionId: String, val data: String?) {
    override fun toString() = "Connection($connectionId)"
}
