// Stand-in for the OpenTok Android SDK's com.opentok.android.OpentokError (the real SDK cannot be had here):
// the error handed to a session, publisher or subscriber listener.
package com.opentok.android

class OpentokError(val errorDomain: Domain, val errorCode: ErrorCode, val message: String, val exception: Exception? = null) {

    enum class Domain { SessionErrorDomain, PublisherErrorDomain, SubscriberErrorDomain }

    enum class ErrorCode(val errorCode: Int) {
        AuthorizationFailure(1004), InvalidSessionId(1005), SessionIllegalState(1015),
        PublisherUnableToPublish(1500), SubscriberServerCannotFindStream(1604)
    }

    override fun toString() = "OpentokError($errorDomain, $errorCode, $message)"
}
