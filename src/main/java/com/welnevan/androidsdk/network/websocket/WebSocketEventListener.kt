/*
 * Turns socket events into session calls. The listener subscribes to the event stream once, in
 * init, and does not keep the Disposable. Connected events become socket states posted with
 * postState. Message events are decoded with Moshi into a WebsocketMessage and dispatched by event
 * name to SessionEvent requests through sendRequest. Numeric ids are cast to Double, then turned
 * into Int and then String, so 42.0 becomes "42". Parse and cast failures are logged and the frame
 * is dropped, so the subscription keeps running.
 */
package com.welnevan.androidsdk.network.websocket

import android.annotation.SuppressLint
import com.welnevan.androidsdk.data.UserType
import com.welnevan.androidsdk.data.WebsocketMessage
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.events.SessionEvent
import com.welnevan.androidsdk.session.events.SessionState
import com.squareup.moshi.Moshi
import io.reactivex.Observable
import timber.log.Timber
import java.io.IOException

/**
 * CheckResult is suppressed because the Disposable returned by subscribe in init is discarded.
 */
@SuppressLint("CheckResult")
class WebSocketEventListener(events: Observable<SocketEvent>, private val session: CirrusSession) {
	/**
	 * One Moshi instance is built once and reused to decode every message.
	 */
	private val moshi: Moshi = Moshi.Builder().build()

	init {
		// The session property is already assigned here, because constructor properties are set
		// before init runs.
		events.subscribe(this::onEvent)
	}

	/**
	 * Only Connected and Message are handled; any other SocketEvent does nothing.
	 */
	private fun onEvent(event: SocketEvent) {
		when (event) {
			is SocketEvent.Connected -> session.postState(SessionState.Socket.Connected(event.payload))
			is SocketEvent.Message -> handleMessage(event.message)
		}
	}

	/**
	 * Each emit helper wraps its arguments in one SessionEvent and passes it to sendRequest; none
	 * holds state.
	 */
	private fun emitRteFailure(errorMessage: String, channelID: String) =
		session.sendRequest(SessionEvent.RteFailure(errorMessage, channelID))

	private fun emitBenefitsUpdated(channelID: String) =
		session.sendRequest(SessionEvent.BenefitsUpdated(channelID))

	private fun emitEncounterChanged(encounterId: String, messageId: String?, channelID: String) =
		session.sendRequest(SessionEvent.EncounterUpdated(encounterId, messageId, channelID))

	private fun emitMessageAdded(messageId: String, channelID: String, authorID: Int?) =
		session.sendRequest(SessionEvent.MessageAdded(messageId, channelID, authorID))

	private fun emitPlanStarted(planID: Int) =
		session.sendRequest(SessionEvent.PlanStarted(planID))

	/**
	 * A null userId ignores the other arguments and sends a blank name with Patient. Otherwise
	 * userTypeName must exactly match a UserType constant, or valueOf throws
	 * IllegalArgumentException.
	 */
	private fun emitTyping(name: String, userId: String?, userTypeName: String, channelId: String) =
		if (userId == null) session.sendRequest(SessionEvent.Typing("", userId, UserType.Patient, channelId))
		else session.sendRequest(SessionEvent.Typing(name, userId, UserType.valueOf(userTypeName), channelId))

	/**
	 * Data dispatch and the error check are independent steps, so a frame carrying both is
	 * dispatched and its error is also logged.
	 */
	private fun handleMessage(message: String) {
		// A missing or wrongly typed field, an unknown user type or a JSON that does not fit
		// (JsonDataException) is caught below, so one bad event does not end the subscription.
		try {
			val socketResult =
				moshi.adapter(WebsocketMessage::class.java).fromJson(message)

			val data = socketResult?.data
			// A null parse result or absent data skips dispatch but still reaches the error check
			// below.
			if (socketResult != null && data != null) {
				when (socketResult.event) {
					"benefits:rte-failure" -> emitRteFailure(data["error_message"] as String, socketResult.channelId)

					"benefits:updated" -> emitBenefitsUpdated(socketResult.channelId)
					"encounter:updated" -> {
						// meta may be absent; then isProviderDelete is false and no message id is
						// forwarded.
						val meta = data["meta"] as Map<String, Any?>?
						val isProviderDelete = ((meta?.get("action") as String?) == "provider delete message")

						// Only the "provider delete message" action forwards a message id, for
						// example meta message_id 42.0 gives "42"; every other update passes null.
						emitEncounterChanged(
							data["encounter_id"] as String,
							if (isProviderDelete) (meta?.get("message_id") as Double?)?.toInt()?.toString() else null,
							socketResult.channelId
						)
					}

					"encounter:destroyed" -> emitEncounterChanged(
						data["encounter_id"] as String,
						null,
						socketResult.channelId
					)

					"message:added" -> {
						// message_id is required, because a missing value fails the non-null cast
						// and the RuntimeException handler below drops the frame.
						val messageId = (data["message_id"] as Double).toInt()
						val authorId = (data["author_id"] as Double?)?.toInt()
						// A message id of 0 sends nothing at all, neither the added event nor the
						// typing reset.
						if (messageId != 0) {
							emitMessageAdded(messageId.toString(), socketResult.channelId, authorId)
							// A new message also sends a typing event with a null user, which
							// clears the typing indicator.
							emitTyping("", null, "", socketResult.channelId)
						}
					}

					"message:typing" -> emitTyping(
						data["name"] as String,
						(data["user_id"] as Double?)?.toInt()?.toString(),
						data["user_type"] as String,
						socketResult.channelId
					)

					"plan:started" -> {
						// plan_id is optional, so a missing id only logs a warning instead of
						// failing the frame.
						val planId = data["plan_id"] as Double?
						if (planId != null) emitPlanStarted(planId.toInt()) else Timber.tag("WebSocketEventListener").w("plan ID is not present in plan channel")
					}

					"video:now" -> {
						session.sendRequest(SessionEvent.VideoNowEvent(socketResult.channelId))
					}

					else -> Timber.tag("WebSocketEventListener").w("Unhandled web socket event: ${socketResult.event}")
				}
			}

			if (socketResult != null && socketResult.error != null) {
				Timber.w("Socket Response Error: %s", socketResult.error)
			}
		} catch (ex: IOException) {
			// Both handlers log only at debug level, so the failed frame is dropped without any
			// session event.
			Timber.d(ex)
		} catch (ex: RuntimeException) {
			Timber.d(ex)
		}

	}

	private companion object
}
