/*
 * Declares five nullable OpenTok listeners, for video, session, publisher, connection and
 * subscriber callbacks, that one object exposes while also receiving lifecycle events.
 */
package com.welnevan.androidsdk.video.presenter

import androidx.lifecycle.LifecycleEventObserver
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.SubscriberKit

interface VideoSessionListeners : LifecycleEventObserver {
    val videoListener: SubscriberKit.VideoListener?
    val sessionListener: Session.SessionListener?
    val publisherListener: PublisherKit.PublisherListener?
    val connectionListener: Session.ConnectionListener?
    val subscriberListener: SubscriberKit.SubscriberListener?
}
