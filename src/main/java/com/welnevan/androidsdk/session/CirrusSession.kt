/*
 * Declares the session contract shared across the SDK. It offers read-only views of user, stream,
 * encounter and token data, setters that fill that state, and paired post and observe methods that
 * work as Rx buses. In this document, WebSocketEventListener feeds sendRequest and postState.
 * SessionTokenManager fills setApiRootUrl, setWebsocketUrl and setSdkId from a verified token.
 * MetaDataRouter uses markNotified, markRead, unreadIds, postMessageUpdate and addAlert. Because
 * it extends LifecycleObserver, an implementation can be registered with an Android lifecycle.
 */
package com.welnevan.androidsdk.session

import androidx.lifecycle.LifecycleObserver
import com.welnevan.androidsdk.CirrusDataEvents
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.data.Encounter
import com.welnevan.androidsdk.data.PayorPlan
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.session.events.SessionEvent
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionFailure
import com.welnevan.androidsdk.session.events.SessionState
import com.welnevan.androidsdk.session.storage.DataStore
import com.welnevan.androidsdk.settings.model.Customer
import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.Observable

interface CirrusSession : LifecycleObserver {
	val currentUser: UserProfile?
	fun getDependent(): Dependent?
	fun getAuthToken(): String
	val encounterId: String?
	val stream: Stream?
	val state: Observable<SessionState>
	val sessionInfo: MessageStore
	fun getSdkId(): String
	val websocketUrl: String?
	fun getProviderId(): String
	/**
	 * MetaDataRouter treats a null list the same as a stream that is not unread.
	 */
	val unreadIds: List<String>?
	val payorPlan: PayorPlan?
	val customer: Customer?
	val settings: DataStore
	val userName: String?
	val rteSessionId: String?
	val rteToken: String?
	val rtmToken: String?
	fun isSocketOpen(): Boolean
	/**
	 * Every request WebSocketEventListener builds from socket traffic goes through here;
	 * observeRequests is the matching read side.
	 */
	fun sendRequest(event: SessionEvent)
	fun observeRequests(): Observable<SessionEvent>
	/**
	 * The listener posts SessionState.Socket.Connected here when a socket connects; state is the
	 * observable side.
	 */
	fun postState(newState: SessionState)
	val apiRootUrl: String?
	fun observeEvents(): Observable<CirrusEvents>
	fun postEvent(event: CirrusEvents)
	fun setChatVisible(visible: Boolean)
	fun postMessageUpdate(action: SessionAction)
	fun observeMessageUpdates(): Observable<SessionAction>
	fun setApiRootUrl(url: String?)
	fun setWebsocketUrl(url: String?)
	fun setSdkId(id: String)
	fun setStream(stream: Stream?)
	fun setEncounter(encounter: Encounter)
	/**
	 * profileSaved defaults to false, but being Boolean? it also accepts null.
	 */
	fun setUserProfile(profile: UserProfile?, profileSaved: Boolean? = false)
	fun setCustomer(customer: Customer)
	fun addAlert(event: SessionEvents?)
	fun observeAlerts(): Observable<SessionEvents>
	fun onProfileSaved(result: SaveProfileResult?)
	fun onStreamChanged(stream: Stream?)
	fun observeProfileSaves(): Observable<SaveProfileResult>
	fun postMetaData(metaData: SessionFailure?)
	fun observeMetaData(): Observable<UserProfile>
	fun markNotified(id: String)
	fun markRead(id: String)
	fun isStreamActive(): Boolean?
    val planId: Int?
	/** Id of the active stream (null when no stream is open). */
	val secret: String?
	val currentUserId: String?
	fun getUserAgent(): String
	fun postDataEvent(event: CirrusDataEvents.Event)
}
