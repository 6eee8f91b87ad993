/*
 * True when the session's current user id differs from the patient's _id; two null ids count as
 * equal and give false.
 */
package com.welnevan.androidsdk.coroutines

import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession

fun Stream.isOtherUsersStream(
    session: CirrusSession? = SdkSession
): Boolean {
    return session?.currentUser?.id != patient?._id
}
