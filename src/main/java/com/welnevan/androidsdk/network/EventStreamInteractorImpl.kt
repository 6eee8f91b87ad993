/*
 * Connects the stream chat service to the session. Each method starts a request on the injected
 * service, and its callbacks either write the result into the session (stream, encounter, message
 * list, paging cursor) or post session actions and events. Every subscription goes into the shared
 * disposables list so that whoever owns that list can release them. Each call is made through a
 * nullable service: with no service a method does nothing, and the methods that return an
 * Observable return null. Failures go to handleStreamError, which logs them and maps them to a
 * session event; send failures first pass through handleSendError so that the pending message is
 * reported as failed.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.coroutines.addDisposable
import com.welnevan.androidsdk.coroutines.parseErrorBody
import com.welnevan.androidsdk.coroutines.wrapObservable
import com.welnevan.androidsdk.data.Encounter
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.MessageParticipant
import com.welnevan.androidsdk.data.PlanOutOfServiceHoursError
import com.welnevan.androidsdk.data.SendMessageFailureReason
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.VideoSession
import com.welnevan.androidsdk.eventstream.model.DefaultMessageBodyFactory
import com.welnevan.androidsdk.eventstream.model.MessageBodyFactory
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.session.events.SessionEvents

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import javax.net.ssl.SSLPeerUnverifiedException

import retrofit2.HttpException

import timber.log.Timber

class EventStreamInteractorImpl(
        private val sessionController: CirrusSession = SdkSession,
        private var eventStreamApi: WelneVanService? = ApiClient.createService(),
        private val disposables: ArrayList<Disposable> = ArrayList(),
        private val messageRequestParams: MessageBodyFactory = DefaultMessageBodyFactory
) : StreamChatApi {

    /**
     * Subscription of the page load started by loadMoreMessages. While it is non-null and not
     * disposed, further calls to loadMoreMessages are ignored, and its success callback disposes
     * it so the next call can load again.
     */
    private var activeStreamDisposable: Disposable? = null

    override fun fetchEncounter(encounterId: String) {
        disposables.addDisposable(eventStreamApi?.getEncounter(encounterId)?.wrapObservable()
                ?.subscribe({ encounter ->
                    Timber.d("Encounter: $encounter")
                    // A null encounter is reported as a SessionStreamNullError action instead of
                    // being stored.
                    if (encounter != null) {
                        sessionController.setEncounter(encounter)
                    } else {
                        sessionController.postMessageUpdate(SessionAction.ErrorEvent.SessionStreamNullError("The encounter fetched from the server was null"))
                    }
                },
                        { t ->
                            handleStreamError("EventStreamServiceInteractor.fetchAndUpdateEncounterForActiveStream()", t, sessionController)
                        }))
    }

    override fun fetchStream(streamId: String) {
        disposables.addDisposable(eventStreamApi?.getStream(streamId)?.wrapObservable()
                ?.subscribe(
                        { stream: Stream? ->
                            if (stream != null) {
                                Timber.d("Active Stream: $stream")
                                // The fetched stream replaces the session's current stream through
                                // setStream.
                                sessionController.setStream(stream)
                            } else {
                                sessionController.postMessageUpdate(SessionAction.ErrorEvent.SessionStreamNullError("The stream fetched from the server was null"))
                            }
                        }
                        , { t ->
                    handleStreamError("EventStreamServiceInteractor.fetchAndUpdateActiveStream()", t, sessionController)
                }))
    }

    // Leaves the queue of the given encounter.
    override fun exitQueue(encounterId: String) {
        // An empty id sends no request and posts no event.
        if (encounterId.isNotEmpty()) {
            // On success the returned encounter is only logged, not stored in the session.
            disposables.addDisposable(eventStreamApi?.exitEncounter(encounterId)?.wrapObservable()?.subscribe(
                    { encounter: Encounter? -> Timber.d("Queue exit success") }
                    , { t ->
                handleStreamError("Encounter queue exit error", t, sessionController)
            }))
        }
    }

    override fun getVideoSession(streamId: String): Observable<VideoSession>? {
        // An empty id gives Observable.empty(), which completes without emitting; a null service
        // gives null instead.
        return if (streamId.isNotEmpty()) {
            // The request carries an empty map as its first argument. Errors are reported to the
            // session and still reach the subscriber.
            eventStreamApi?.createVideoSession(HashMap(), streamId)?.wrapObservable()
                    ?.doOnError { t ->
                        handleStreamError("VideoSession", t, sessionController)
                    }
        } else Observable.empty()
    }

    override fun getStream(streamId: String): Observable<Stream>? {
        // Unlike the other fetches, this adds no error handling, so the subscriber alone sees any
        // failure and the session is not told.
        return eventStreamApi?.getStream(streamId)?.wrapObservable()
    }

    // Loads the next page of stream messages from the stored cursor, unless a load is already running.
    override fun loadMoreMessages() {
        val secret = sessionController.secret
        // A missing or blank secret means no stream is open, so nothing is loaded.
        if (secret == null || secret.isBlank()) return
        if (activeStreamDisposable?.isDisposed == true || activeStreamDisposable == null) {
            // Requests 25 messages after the cursor stored by the previous page, the same page
            // size that loadMessages uses.
            activeStreamDisposable = eventStreamApi?.getStreamMessages(sessionController.secret!!, sessionController.sessionInfo.cursor, 25)
                    ?.wrapObservable()?.subscribe(
                            { streamResponse ->
                                // A page of a stream that is no longer the open one is dropped.
                                if (secret != sessionController.secret) return@subscribe
                                sessionController.sessionInfo.addMessages(streamResponse.messages)
                                // When the response has no next link (a JSON null, read as ""), the
                                // cursor becomes null.
                                sessionController.sessionInfo.cursor = streamResponse.links?.next?.ifEmpty { null }
                                // Removing and disposing the finished subscription reopens the
                                // gate checked above, so the next call can fetch the following
                                // page.
                                disposables.remove(activeStreamDisposable)
                                activeStreamDisposable?.dispose()
                            },
                            { t ->
                                handleStreamError("MoreStreamEvents", t, sessionController)
                            }
                    )
            // The subscription is tracked both as the gate and in the shared list.
            disposables.addDisposable(activeStreamDisposable)
        }
    }

    // Loads the first page of stream messages.
    override fun loadMessages() {
        val secret = sessionController.secret
        if (secret == null || secret.isBlank()) return
        // LoadingEvent(true) is posted before the request; LoadingEvent(false) is posted only from
        // onComplete.
        sessionController.postMessageUpdate(SessionAction.LoadingEvent(true))
        disposables.addDisposable(eventStreamApi?.getStreamMessages(secret, null, 25)
                ?.wrapObservable()?.subscribe(
                { streamResponse ->
                    // A page of a stream that is no longer the open one is dropped.
                    if (secret != sessionController.secret) return@subscribe
                    val messages = streamResponse.messages
                    // An empty first page posts StreamEventsEndedEvent and leaves the stored
                    // messages and cursor unchanged.
                    if (messages.isNotEmpty()) {
                        sessionController.sessionInfo.addMessages(messages)
                        // The first page is requested with a null cursor; the cursor stored here
                        // is where loadMoreMessages continues.
                        sessionController.sessionInfo.cursor = streamResponse.links?.next?.ifEmpty { null }
                    } else {
                        sessionController.postMessageUpdate(SessionAction.StreamEventsEndedEvent)
                    }
                },
                { t ->
                    onError(t)
                },
                { onComplete() }
        ))
    }

    override fun postMessage(tempMessage: Message) {
        // The message is sent as given, so its id is the one replaceTempMessage later looks up.
        sendValidatedMessage(tempMessage)
    }

    override fun sendMessage(body: String) {
        // The new message has only a body and a default MessageParticipant as sender.
        sendValidatedMessage(createMessage(body))
    }

    // Drops a message that failed to send from the list.
    override fun removeMessage(message: Message) {
        sessionController.sessionInfo.removeMessage(message.id)
    }

    private fun createMessage(messageBody: String): Message {
        return Message(body = messageBody, sender = MessageParticipant())
    }

    // Sends the image at the given path as a message.
    override fun uploadImage(filePath: String?) {
        // A missing secret or a null or empty path returns without posting any failure event.
        if (sessionController.secret == null || filePath.isNullOrEmpty()) return
        val imagePart = messageRequestParams.createImagePart(filePath)
        val emptyBodyPart = messageRequestParams.createEmptyBodyPart()
        val messageTypePart = messageRequestParams.createMessageTypePart()
        // The id of this message is the key passed to replaceTempMessage on success and to the
        // failure event on error; the image itself travels only in the multipart parts.
        val tempMessage = createMessage(" ")

        disposables.addDisposable(eventStreamApi?.sendImageMessage(sessionController.secret!!, imagePart, emptyBodyPart, messageTypePart)
                ?.wrapObservable()
                ?.subscribe(
                        { message ->
                            replaceTempMessage(tempMessage, message)
                        },
                        { throwable ->
                            handleSendError(tempMessage, throwable)
                        }
                ))
    }

    fun sendValidatedMessage(newMessage: Message) {
        // Example: a body of "  " with no attachment fails with EMPTY and sends nothing, while the
        // same body with an attachment is sent.
        if (newMessage.body.isNullOrBlank() && !newMessage.hasAttachmentToSend()) {
            sessionController.postMessageUpdate(SessionAction.SendMessageFailedEvent(newMessage, SendMessageFailureReason.EMPTY))
        } else {
            // Unlike an empty message, a missing secret returns silently with no failure event.
            if (sessionController.secret == null) return
            // The message factory turns the message into the multipart fields of the request.
            val requestParams = messageRequestParams.createMessageFields(newMessage)
            disposables.addDisposable(eventStreamApi?.sendMessageWithParts(sessionController.secret!!, requestParams)?.wrapObservable()
                    ?.subscribe(
                            { message ->
                                replaceTempMessage(newMessage, message)
                            },
                            { throwable ->
                                handleSendError(newMessage, throwable)
                            }
                    ))
        }
    }

    override fun getMessage(messageId: String): Observable<Message>? {
        // Each fetched message is added to the session before subscribers receive it, unless its
        // stream is no longer the open one.
        val secret = sessionController.secret
        return eventStreamApi?.getMessage(messageId)?.wrapObservable()
                ?.doOnNext { message -> if (secret == sessionController.secret) sessionController.sessionInfo.addMessage(message) }
                ?.doOnError { t ->
                    handleStreamError("SingleStreamEvent", t, sessionController)
                }
    }

    private fun handleSendError(tempMessage: Message, throwable: Throwable) {
        // Status 422 is treated as the plan being outside its service hours; every other error is
        // reported as UNKNOWN.
        if (throwable is HttpException && throwable.code() == 422) {
            val errorModel = throwable.response().parseErrorBody(PlanOutOfServiceHoursError::class)
            // Takes the first error's message, or null when the body can't be parsed or has no
            // errors; for example, errors [a, b] give a's message.
            val errorMessage = if (errorModel?.errors?.isNotEmpty() == true) errorModel.errors[0]?.errorMessage else null
            sessionController.postMessageUpdate(SessionAction.SendMessageFailedEvent(tempMessage, SendMessageFailureReason.PLAN_OUT_OF_SERVICE_HOURS, errorMessage))
        } else {
            handleUnknownSendError(tempMessage, throwable)
        }
    }

    private fun handleUnknownSendError(tempMessage: Message, throwable: Throwable) {
        // The error is first logged and mapped to a session event, then the message is marked
        // failed with reason UNKNOWN.
        handleStreamError("FailedSend", throwable, sessionController)
        sessionController.postMessageUpdate(SessionAction.SendMessageFailedEvent(tempMessage, SendMessageFailureReason.UNKNOWN))
    }

    private fun replaceTempMessage(tempMessage: Message, serverMessage: Message) {
        // The entry stored under the temporary id is swapped for the server's copy, which carries
        // the server's own fields.
        sessionController.sessionInfo.replaceMessage(tempMessage.id, serverMessage)
        sessionController.postMessageUpdate(SessionAction.TempMessageReplacedEvent(false))
    }

    private fun onError(throwable: Throwable) {
        // On failure the stream is reported as ended; onComplete is not called afterwards, so no
        // LoadingEvent(false) follows from this path.
        sessionController.postMessageUpdate(SessionAction.StreamEventsEndedEvent)
        handleStreamError("StreamEvents", throwable, sessionController)
    }

    private fun onComplete() {
        sessionController.postMessageUpdate(SessionAction.LoadingEvent(false))
    }


    private fun handleHttpError(httpException: HttpException, session: CirrusSession) {
        // Example: 403 or 404 gives AUTHENTICATION_ERROR, 500 gives CONNECTION_ERROR, and 400 or
        // any 3xx code gives UNKNOWN_ERROR.
        when (httpException.code()) {
            in 401..404 -> session.postEvent(CirrusEvents.AUTHENTICATION_ERROR)
            in 405..599 -> session.postEvent(CirrusEvents.CONNECTION_ERROR)
            else -> session.postEvent(CirrusEvents.UNKNOWN_ERROR)
        }
    }

    private fun handleStreamError(prefix: String, e: Throwable, session: CirrusSession) {
        // The prefix names the calling operation in the log line.
        Timber.e(e, "$prefix: ${e.message}")
        // HTTP errors are mapped by status code, an unverified SSL peer raises an SslErrorAction
        // alert, and any other error posts UNKNOWN_ERROR.
        when (e) {
            is HttpException -> handleHttpError(e, session)
            is SSLPeerUnverifiedException -> session.addAlert(SessionEvents.SslErrorAction)
            else -> session.postEvent(CirrusEvents.UNKNOWN_ERROR)
        }
    }
}
