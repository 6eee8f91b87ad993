/*
 * Presents a single chat stream: it turns view events, session traffic and network results into
 * EventStreamViewModel items that the view reads from observeEvents, and sends user actions to a
 * StreamChatApi interactor. On ON_RESUME it drops its old subscriptions and subscribes again to
 * the view's event, typing and send streams and to the session's requests, message updates,
 * events, connection state and alerts, all of which feed one subject. State is shared through the
 * session (secret, cached stream, message list) and through flags such as locationConfirmed and
 * welcomeShown that decide which screens the stream updates show. ON_DESTROY disposes the
 * subscriptions, clears the session's message list and cancels the coroutine job. The subject does
 * not replay, so models emitted before the view subscribes are lost.
 */
package com.welnevan.androidsdk.eventstream.presenter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.DiffUtil

import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.buildCertPinner
import com.welnevan.androidsdk.data.BasicError
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.MessageParticipant
import com.welnevan.androidsdk.data.PatientQueueStatus
import com.welnevan.androidsdk.data.QueueStatus
import com.welnevan.androidsdk.data.SendMessageFailureReason
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.UserType
import com.welnevan.androidsdk.data.VideoSession
import com.welnevan.androidsdk.eventstream.model.EventStreamViewModel
import com.welnevan.androidsdk.eventstream.model.TypingTimer
import com.welnevan.androidsdk.eventstream.model.EventStreamToolbarViewModel
import com.welnevan.androidsdk.eventstream.model.ViewEvent
import com.welnevan.androidsdk.eventstream.view.StreamViewContract
import com.welnevan.androidsdk.coroutines.certPinnerFor
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.getPreferredFullName
import com.welnevan.androidsdk.coroutines.isOtherUsersStream
import com.welnevan.androidsdk.coroutines.logError
import com.welnevan.androidsdk.coroutines.parseErrorBody
import com.welnevan.androidsdk.coroutines.toErrorType
import com.welnevan.androidsdk.coroutines.toMarkdown
import com.welnevan.androidsdk.imagehandling.ImageLoader
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.network.StreamChatApi
import com.welnevan.androidsdk.network.EventStreamInteractorImpl
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.events.SessionState
import com.welnevan.androidsdk.session.events.SessionEvent
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.session.events.SessionEvents.Alert
import com.welnevan.androidsdk.session.events.SessionEvents.TrackAnalyticsEventAction
import com.welnevan.androidsdk.session.events.SessionEvents.ServiceConfigChanged
import com.welnevan.androidsdk.session.events.SessionEvents.ServiceRebuilding
import com.welnevan.androidsdk.session.events.SessionEvents.StreamSelectRequest
import com.welnevan.androidsdk.session.events.SessionEvents.TypingAction
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.Analytics
import com.welnevan.androidsdk.shared.data.ApiResult

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import retrofit2.HttpException

import timber.log.Timber

/*
EventStream Controller
 */
internal class EventStreamPresenterImp(
    private val mvpView: StreamViewContract,
    private val session: CirrusSession = SdkSession,
    eventStreamServiceInteractor: StreamChatApi = EventStreamInteractorImpl(session),
    private val disposables: ArrayList<Disposable> = arrayListOf(),
    private val imageHandler: ImageLoader,
    private var lifecycle: Lifecycle?,
    typingTimer: TypingTimer? = null,
    interactor: WelneVanCoroutineServiceInteractor? = null,
    private var sharedPrefs: CertPinCallback? = null
) : EventStreamPresenter {

    /**
     * Set from the session's current user in applyStream and sent in TypingAction alerts and the
     * Welcome model; it stays empty until a stream has been applied.
     */
    private var currentUserName = ""
    /**
     * Written by addImage even when the path is null, and read by handleImageResult; only a
     * processing error clears it.
     */
    private var pendingImagePath: String? = null
    private var patientParticipant: MessageParticipant? = null
    /**
     * The stream patient's id, or empty when the stream has no patient.
     */
    private var patientId = ""
    /**
     * Starts true; selectStream sets it to false so that the next DiffResult reports
     * EmptyMessage(false) even for an empty list, and handleDiffResult then sets it back to true.
     */
    private var welcomeShown = true
    /**
     * applyBannerModel forwards every toolbar change to this object.
     */
    private var toolbar: EventStreamToolbar = DefaultEventStreamToolbar
    /**
     * The init block reads this when lifecycle is non-null, so in that case it is built during
     * construction. With a null lifecycle it is built on the first location update. sharedPrefs is
     * read only at build time, so nulling it in destroy does not change an interactor that already
     * exists.
     */
    private val serviceInteractorLazy: WelneVanCoroutineServiceInteractor by lazy {
        interactor ?: WelneVanCoroutineServiceInteractor(
            service = ApiClient.createService(certPinCallback = sharedPrefs)
        )
    }
    /**
     * A var because a ServiceConfigChanged alert replaces it. Every call reads it at call time, so
     * calls made after a swap go to the new instance.
     */
    private var serviceInteractor: StreamChatApi = eventStreamServiceInteractor
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others. destroy cancels
     * it, and after that launch starts nothing.
     */
    private val coroutineJob = SupervisorJob()
    /**
     * The Main dispatcher makes onLocationSelected's coroutine, and its resume after the profile
     * request, run on the main thread.
     */
    override val coroutineContext: CoroutineContext = coroutineJob + Dispatchers.Main
    private var videoSession: VideoSession? = null
    private var typing = false
    /**
     * Blocks the location picker in needsLocationSelection. It is set by LocationUnchanged or by a
     * successful profile update, and exitQueue resets it.
     */
    private var locationConfirmed = false
    /**
     * The default listener clears the typing indicator on timeout; handleTyping restarts the timer
     * on each typing event from someone who is not a patient.
     */
    private val typingTimer =
        typingTimer ?: TypingTimer(object : TypingTimer.Listener {
            override fun onTimeout() {
                sendViewModel(EventStreamViewModel.TypingIndicator(null))
            }
        })
    /**
     * Hot and without replay: each sendViewModel reaches only the observers subscribed at that
     * moment.
     */
    private val viewModelSubject: PublishSubject<EventStreamViewModel> =
        PublishSubject.create<EventStreamViewModel>()
    private val viewModelStream: Observable<EventStreamViewModel> = viewModelSubject

    /**
     * Registering with the lifecycle is what routes ON_STOP, ON_RESUME and ON_DESTROY to stop,
     * resume and destroy, and lets the lazy interactor follow the same lifecycle.
     */
    init {
        lifecycle?.addObserver(this)
        lifecycle?.addObserver(serviceInteractorLazy)
    }

    /**
     * Deletes the local temp attachment, stores the message in the session list, posts it, then
     * turns off the progress state.
     */
    override fun addMessage(message: Message) {
        val filePath = message.tempAttachment?.url

        // A failed delete is only logged and does not stop the post.
        filePath?.let { deleteImageFile(it) }
        session.sessionInfo.update(message)
        serviceInteractor.postMessage(message)
        sendViewModel(EventStreamViewModel.ProgressState(false))

    }

    /**
     * For each DiffResult the side effect first emits EmptyMessage, then the DiffUtil result is
     * passed on. Each subscriber runs that side effect separately.
     */
    override fun observeDiffResults(): Observable<DiffUtil.DiffResult> =
        session.observeMessageUpdates()
            .ofType(SessionAction.DiffResult::class.java)
            .doOnNext { event -> handleDiffResult(event) }
            .map { event -> mapDiffResult(event) }

    /**
     * A null or blank path shows the capture error and does not launch the camera.
     */
    override fun addImage() {
        val path = imageHandler.createImagePath()
        pendingImagePath = path
        if (path?.isNotBlank() == true) {
            sendViewModel(EventStreamViewModel.LaunchCamera(path))
        } else {
            sendViewModel(EventStreamViewModel.ShowError(R.string.image_capture_error))
        }
    }

    // Loads the next (older) page of the stream's messages
    override fun refresh() {
        serviceInteractor.loadMoreMessages()

    }

    override fun handleImageResult(data: Intent?) {
        // With no pending path the upload error is shown at once. Otherwise the image is processed
        // on the io scheduler and observed on the main thread, and only after a Bitmap arrives is
        // the file uploaded, by its path; the Bitmap itself is not used.
        pendingImagePath?.let { path ->
            imageHandler.processImage(data, path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Bitmap> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(t: Bitmap) {
                        serviceInteractor.uploadImage(path)
                    }

                    override fun onError(e: Throwable) {
                        // Clearing the path means a later result without a new capture reports an
                        // error instead of processing the old file again.
                        pendingImagePath = null
                        sendViewModel(EventStreamViewModel.ShowError(R.string.image_upload_error))
                    }

                    override fun onComplete() = Unit
                }
                )

        } ?: sendViewModel(EventStreamViewModel.ShowError(R.string.image_upload_error))
    }

    override fun getMessages(): List<Message> {
        // Returns the session's own message list object, which destroy clears.
        return session.sessionInfo
    }

    override fun getVideoSession(): VideoSession? = videoSession

    override fun observeEvents(): Observable<EventStreamViewModel> =
        viewModelStream

    /**
     * Resetting the flag lets a later stream update show the location picker again.
     */
    override fun exitQueue(encounterId: String) {
        locationConfirmed = false
        serviceInteractor.exitQueue(encounterId)
    }

    override fun removeMessage(message: Message) {
        serviceInteractor.removeMessage(message)
    }


    /**
     * Posts the same ActiveStream state as resume, keyed by the current secret; nothing is posted
     * when there is no secret.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        if (session.secret != null) {
            session.postState(SessionState.ActiveStream(session.secret!!))
        }
    }

    /**
     * Subscribes before fetching, so the fetched stream reaches dispatchSessionAction. Image
     * uploads default to enabled when there is no cached stream or it leaves the flag null.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        subscribeToEvents()

        if (session.secret != null) {
            session.postState(SessionState.ActiveStream(session.secret!!))
        }
        val planImageUploads = session.stream?.imageUploadsEnabled ?: true
        session.secret?.let { serviceInteractor.fetchStream(it) }

        sendViewModel(EventStreamViewModel.ImageUploads(planImageUploads))
    }

    /**
     * Disposes subscriptions, empties the shared message list, cancels coroutines and drops the
     * lifecycle and pin-callback references; the video session is cleared last.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        disposeAll(disposables)
        session.sessionInfo.clear()
        coroutineJob.cancel()
        lifecycle = null
        sharedPrefs = null
        setVideoSession(null)
    }

    /**
     * Disposing first stops repeated ON_RESUME calls from stacking duplicate subscriptions. The
     * view streams have no observeOn, so their handlers run on whatever thread the view emits on.
     */
    private fun subscribeToEvents() {
        disposeAll(disposables)
        disposables.apply {
            add(
                mvpView.getViewEvents().subscribe { event ->
                    when (event) {
                        is ViewEvent.FailedMessageClicked -> showErrorView(event)
                        is ViewEvent.ViewProgressNote -> showProgressNote(event)
                        is ViewEvent.PreviewImage -> showPreviewImage(event)
                        is ViewEvent.ProviderInfoClicked -> session.stream?.activeEncounter?.doctor?.let {
                            session.addAlert(Alert.ProviderSelected(it))
                        }
                        is ViewEvent.EncounterSelected -> mvpView.showExitEncounterQueueAlert(event.encounterId)
                        is ViewEvent.VerifyRequested -> {
                            trackVerifyInsurance()
                            mvpView.showSubscriberVerificationDialog()
                        }

                        is ViewEvent.StreamSelected -> selectStream(event.streamId)
                        is ViewEvent.JoinVideo -> joinVideoSession(event.streamId)
                        is ViewEvent.LocationSelected -> onLocationSelected(event.location)
                        is ViewEvent.LocationUnchanged -> {
                            if (session.stream != null) {
                                locationConfirmed = true
                                handleStreamUpdate(session.stream!!)
                            }
                        }
                    }
                }
            )
            add(
                session.observeRequests().observeOn(AndroidSchedulers.mainThread()).subscribe {
                    dispatchSessionEvent(it)
                }
            )
            add(
                session.observeMessageUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe {
                    dispatchSessionAction(it)
                }
            )
            add(
                session.observeEvents().observeOn(AndroidSchedulers.mainThread()).subscribe {
                    handleCirrusEvent(it)
                }
            )
            // Blank text is filtered out. Inside let, it is the stream secret, so the alert
            // carries the user's name and the secret, and it is sent only while a stream is
            // selected.
            add(
                mvpView.typingEvents().filter { !it.text().isBlank() }.subscribe {
                    session.secret?.let {
                        session.addAlert(
                            TypingAction(
                                currentUserName,
                                it
                            )
                        )
                    }
                }
            )
            // Each send clears the input and then scrolls, which also hides the empty placeholder.
            add(
                mvpView.sendEvents().subscribe {
                    serviceInteractor.sendMessage(it)
                    sendViewModel(EventStreamViewModel.ClearMessageText)
                    scrollToBottom()
                }
            )
            // Only Connection states are handled here, on the main thread.
            add(
                session.state.ofType(SessionState.Connection::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe { handleConnectionState(it) }
            )

            // Receives the ProviderSelected alerts posted by the ProviderInfoClicked branch above.
            add(
                session.observeAlerts().ofType(Alert.ProviderSelected::class.java).subscribe { alert ->
                    sendViewModel(EventStreamViewModel.ProviderChanged(alert.doctor))
                }
            )

            // Posts ServiceRebuilding, then swaps serviceInteractor for one built with the new
            // pins. Calls made after this use the new instance.
            add(
                session.observeAlerts().ofType(ServiceConfigChanged::class.java).subscribe { update ->
                    //Replace the api client provider for ssl pinning
                    Timber.d("Building new retrofit service for event stream")
                    session.addAlert(ServiceRebuilding)
                    serviceInteractor =
                        EventStreamInteractorImpl(
                            session,
                            ApiClient.createService(
                                buildCertPinner(update.recoveryCert, session)
                            )
                        )
                }
            )

            // Error alerts, including the ones handleError posts, reach the view here.
            add(
                session.observeAlerts().ofType(Alert.Error::class.java).subscribe { alert ->
                    mvpView.onShowError(alert.title, alert.message)
                }
            )

        }
    }

    /**
     * SUCCESS shows loading and dismisses any error. USER_INTERACTION and CONNECTION_ERROR are
     * ignored. Any other event hides loading and shows an error view, looked up first by the
     * event's error type and then by the event itself.
     */
    private fun handleCirrusEvent(cirrusEvent: CirrusEvents) {
        when (cirrusEvent) {
            CirrusEvents.SUCCESS -> {
                sendViewModel(EventStreamViewModel.LoadingState(true))
                sendViewModel(EventStreamViewModel.DismissError)
                Timber.d("Dismissing error in event stream")
            }
            CirrusEvents.USER_INTERACTION, CirrusEvents.CONNECTION_ERROR -> Unit
            else -> {
                sendViewModel(EventStreamViewModel.LoadingState(false))
                Timber.d("CirrusEvent Error: ${cirrusEvent.name}")
                val errorView = WelneVan.getErrorView(cirrusEvent.toErrorType())
                    ?: WelneVan.getErrorView(cirrusEvent)
                sendViewModel(EventStreamViewModel.ErrorView(errorView, cirrusEvent))
            }
        }
    }

    /**
     * Reconnecting passes its retryIn to the banner; Disconnected shows the banner with 0L and the
     * waiting screen.
     */
    private fun handleConnectionState(streamState: SessionState.Connection) {
        when (streamState) {
            is SessionState.Connection.Connected -> {
                handleStreamReady()
            }
            is SessionState.Connection.Disconnected -> {
                handleWaiting()
            }
            is SessionState.Connection.Reconnecting -> {
                sendViewModel(EventStreamViewModel.ConnectionBanner(true, streamState.retryIn))
            }
        }
    }

    /**
     * Empty when the status or its headline is missing.
     */
    private fun getQueueHeadline(status: PatientQueueStatus?): String {
        return status?.headline?.toMarkdown() ?: ""
    }

    /**
     * Empty when the status or its body is missing.
     */
    private fun getQueueBody(status: PatientQueueStatus?): String {
        return status?.body?.toMarkdown() ?: ""
    }

    /**
     * Called for each stream update and after a location update succeeds. The order matters:
     * patient and user names are set before handleStreamUpdate and the Welcome model use them, and
     * finishLoading loads messages only once the active state has been sent.
     */
    private fun applyStream(stream: Stream) {
        sendViewModel(EventStreamViewModel.DismissError)

        sendViewModel(EventStreamViewModel.StreamInfo(stream))

        patientId = stream.patient?.get_id() ?: ""

        patientParticipant = MessageParticipant(
            id = stream.patient?.get_id() ?: "",
            name = stream.patient?.getPreferredFullName() ?: "",
            initials = stream.patient?.get_initials() ?: "",
            type = UserType.Patient,
            imageUrl = stream.patient?.get_profileImageUrl() ?: "",
            pronouns = stream.patient?.get_pronouns() ?: ""
        )

        currentUserName = session.currentUser?.getPreferredFullName() ?: ""

        handleStreamUpdate(stream)

        val bio = stream.activeEncounter?.doctor?.bio
        // The bio button is shown only when the active doctor has a non-blank bio.
        applyBannerModel(EventStreamToolbarViewModel.ProviderBioButton(!bio.isNullOrBlank()))

        if (hasPreEncounterAlert(stream)) {
            sendViewModel(
                EventStreamViewModel.PreEncounterNotice(stream.preEncounterAlert!!.body, stream.preEncounterAlert!!.header)
            )

        }

        sendViewModel(
            EventStreamViewModel.Welcome(
                currentUserName,
                stream.welcomeMessage
            )
        )

        finishLoading()

        // Uses the doctor's name if there is one, otherwise the plan name. A doctor named "" gives
        // an empty title that is skipped, with no fall back to the plan, so the toolbar keeps its
        // previous title.
        val title = if(stream.activeEncounter?.doctor?.name != null){
            stream.activeEncounter?.doctor?.name ?: ""
        } else {
            stream.plan?.name ?: ""
        }
        if (title.isNotBlank()) applyBannerModel(EventStreamToolbarViewModel.Title(title))
        // A survey is sent only when the stream carries one.
        if (stream.patientSurvey != null) {
            sendViewModel(EventStreamViewModel.Survey(stream.patientSurvey))
        }
    }

    private fun applyBannerModel(model: EventStreamToolbarViewModel) {
        toolbar.updateToolbar(model)
    }

    /**
     * Actions not listed here, such as DiffResult, are ignored; observeDiffResults handles
     * DiffResult.
     */
    private fun dispatchSessionAction(event: SessionAction) {
        when(event) {
            is SessionAction.SessionStreamUpdate-> {
                applyStream(event.stream)
            }
            is SessionAction.SessionStreamRequest-> {
                refreshStreamState()
            }
            is SessionAction.TypingChanged-> {
                setTypingIndicator(event.isTyping)
            }
            is SessionAction.LoadingEvent-> {
                setLoading(event.isLoading)
            }
            is SessionAction.SendMessageFailedEvent-> {
                handleSendFailure(event)
            }
            is SessionAction.StreamEventsEndedEvent -> sendViewModel(EventStreamViewModel.EmptyMessage(session.sessionInfo.isEmpty()))
            else -> Unit

        }

    }

    /**
     * Session events not listed here are ignored.
     */
    private fun dispatchSessionEvent(event: SessionEvent) {
        when (event) {
            is SessionEvent.Typing -> {
               handleTyping(event)
            }
            is SessionEvent.MessageAdded -> {
              handleMessageReceived(event)
            }
            is SessionEvent.EncounterUpdated -> {
                handleEncounterUpdated(event)
            }
            is SessionEvent.BenefitsUpdated -> {
                handleBenefitsUpdated(event)
            }
            is SessionEvent.PlanStarted -> {
                handlePlanStarted(event)
            }
            else -> Unit
        }
    }

    /**
     * Reached for SessionEvent.PlanStarted. A matching planId with a known secret calls
     * fetchStream(secret); anything else posts OtherStreamUpdated(null).
     */
    private fun handlePlanStarted(event: SessionEvent.PlanStarted) {
        if (session.secret != null && event.planId == session.planId) {
            serviceInteractor.fetchStream(session.secret!!)
        } else {
            session.postMessageUpdate(SessionAction.OtherStreamUpdated(null))
        }
    }

    /**
     * Example: after selectStream, an empty list gives EmptyMessage(false && false) = false; the
     * next diff on an empty list gives true.
     */
    private fun handleDiffResult(event: SessionAction.DiffResult) {
        sendViewModel(
            EventStreamViewModel.EmptyMessage(
                session.sessionInfo.isEmpty() && welcomeShown
            )
        )

        welcomeShown = true
    }

    /**
     * Nothing keeps the subscription returned here.
     */
    @SuppressLint("CheckResult")
    private fun handleMessageReceived(event: SessionEvent.MessageAdded) {
        // Only messages for the selected stream are fetched and announced. Messages for other
        // streams mark the back button and post OtherStreamUpdated with that stream's id.
        if (event.streamId == session.secret) {
            // A failed fetch is reported by getMessage itself; the error ends here.
            serviceInteractor.getMessage(event.messageId)?.subscribe({ message ->
                notifyNewMessage(event, message)
            }, { })
        } else {
            mvpView.updateBackButton(true)
            session.postMessageUpdate(SessionAction.OtherStreamUpdated(event.streamId))
        }
    }

    private fun notifyNewMessage(
        event: SessionEvent.MessageAdded,
        message: Message
    ) {
        // The author id is compared as a string with the current user id. A message from someone
        // else clears the typing indicator and announces "name said body"; the user's own message
        // announces "Message Sent".
        if (event.authorId.toString() != session.currentUserId) {
            sendViewModel(EventStreamViewModel.TypingIndicator(null))
            sendViewModel(EventStreamViewModel.Announcement("${message.sender.name} said ${message.body}"))
        } else {
            sendViewModel(EventStreamViewModel.Announcement("Message Sent"))
        }
    }

    private fun handleBenefitsUpdated(event: SessionEvent.BenefitsUpdated) {
        // A null streamId takes the else branch and posts OtherStreamUpdated(null).
        if (event.streamId != null && event.streamId == session.secret) {
            serviceInteractor.fetchStream(event.streamId)
        } else {
            session.postMessageUpdate(SessionAction.OtherStreamUpdated(event.streamId))
        }
    }

    private fun handleEncounterUpdated(event: SessionEvent.EncounterUpdated) {
        // The selected stream refetches both the stream and the encounter; any other stream marks
        // the back button and posts OtherStreamUpdated.
        if (event.streamId != null && event.streamId == session.secret) {
            serviceInteractor.fetchStream(event.streamId)
            serviceInteractor.fetchEncounter(event.encounterId)
        } else {
            mvpView.updateBackButton(true)
            session.postMessageUpdate(SessionAction.OtherStreamUpdated(event.streamId))
        }

        // In both branches, a message id found in the session list is given back to update with
        // its stored copy; an id that is not found, or a null id, does nothing.
        if (event.messageId != null) {
            session.sessionInfo.findById(event.messageId)?.let {
                session.sessionInfo.update(it)
            }
        }
    }

    /**
     * Typing from a non-patient shows the name and restarts the timer, whose timeout clears it.
     * Patient typing clears the indicator. Typing in another stream only posts OtherStreamUpdated.
     */
    private fun handleTyping(event: SessionEvent.Typing) {
        if (event.streamId == session.secret) {
            if (event.userType != UserType.Patient) {
                sendViewModel(EventStreamViewModel.TypingIndicator(event.name))

                typingTimer.start()
            } else {
                sendViewModel(EventStreamViewModel.TypingIndicator(null))
            }
        } else {
            session.postMessageUpdate(SessionAction.OtherStreamUpdated(event.streamId))
        }
    }

    /**
     * Loading messages, hiding the banner, dismissing errors, then working out the queue screen
     * from the cached stream.
     */
    private fun handleStreamReady() {
        finishLoading()
        sendViewModel(EventStreamViewModel.ConnectionBanner(false, 0L))
        sendViewModel(EventStreamViewModel.DismissError)
        updateQueueState()
    }

    private fun handleWaiting() {
        sendViewModel(EventStreamViewModel.ConnectionBanner(true, 0L))
        sendViewModel(EventStreamViewModel.ShowWaiting)
    }

    private fun setTypingIndicator(isTyping: Boolean) {
        // Stores the flag and sends it to the view as a TypingState.
        typing = isTyping
        sendViewModel(EventStreamViewModel.TypingState(isTyping))
    }

    private fun setLoading(loading: Boolean) {
        sendViewModel(EventStreamViewModel.ProgressState(loading))
    }

    /**
     * Acts only when streamId is in unreadIds; null unreadIds or a missing id does nothing. The
     * request's Disposable goes into disposables, so the next ON_RESUME or ON_DESTROY cancels a
     * request still in flight.
     */
    fun joinVideoSession(streamId: String) {
        if(session.unreadIds?.contains(streamId) == true) {
            session.postMessageUpdate(SessionAction.SessionStreamRequest(streamId))
            serviceInteractor.getVideoSession(streamId)
                ?.subscribe(this::onVideoSessionLoaded, this::handleError)
                ?.let { disposables.add(it) }
        }
    }

    private fun onVideoSessionLoaded(loadedSession: VideoSession) {
        // The session is stored before the view is told, so getVideoSession already returns it
        // when the view reacts.
        setVideoSession(loadedSession)
        mvpView.onVideoSessionReady()
    }

    fun setVideoSession(videoSession: VideoSession?) {
        this.videoSession = videoSession
    }

    private fun mapDiffResult(event: SessionAction.DiffResult): DiffUtil.DiffResult {
        return event.result
    }

    /**
     * The SessionStreamRequest comes back through observeMessageUpdates into refreshStreamState;
     * the StreamSelectRequest alert goes to other listeners on the session's alerts.
     */
    private fun selectStream(streamId: String) {
        welcomeShown = false
        session.postMessageUpdate(SessionAction.SessionStreamRequest(streamId))
        session.addAlert(StreamSelectRequest(streamId))
    }

    /**
     * onNext runs on the caller's thread, which for the view-event branches may not be the main
     * thread.
     */
    private fun sendViewModel(model: EventStreamViewModel) {
        this.viewModelSubject.onNext(model)
    }

    private fun refreshStreamState() {
        // Uses the cached stream. loadMessages runs even when there is none.
        session.stream?.let { stream ->
            sendViewModel(EventStreamViewModel.LoadingState(stream.isActive))

            if (!stream.isActive) {
                sendViewModel(EventStreamViewModel.Inactive(stream.plan?.config?.inactiveStreamMessage))
            } else {
                sendViewModel(EventStreamViewModel.Active)
            }
            val bio = stream.activeEncounter?.doctor?.bio
            applyBannerModel(EventStreamToolbarViewModel.ProviderBioButton(!bio.isNullOrBlank()))
            
            if (hasPreEncounterAlert(stream)) {
                sendViewModel(
                    EventStreamViewModel.PreEncounterNotice(stream.preEncounterAlert!!.body, stream.preEncounterAlert!!.header)
                )

            }
        }
        serviceInteractor.loadMessages()
    }

    /**
     * When the picker is needed, loading is hidden and the waiting screen and picker are shown.
     * Otherwise the picker is hidden and the screen follows the active state, with the queue
     * updated only for active streams.
     */
    private fun handleStreamUpdate(stream: Stream) {
        val isDependent = stream.isOtherUsersStream(session)
        if (needsLocationSelection(stream)) {
            sendViewModel(EventStreamViewModel.LoadingState(false))

            sendViewModel(EventStreamViewModel.ShowWaiting)
            sendViewModel(
                EventStreamViewModel.LocationSelection(
                show = true,
                isDependent = isDependent)
            )
            // An onboarding analytics event is posted each time the picker is shown.
            trackOnboardingConfirm(stream.plan?.id, isDependent)
        } else {
            sendViewModel(
                EventStreamViewModel.LocationSelection(
                    show = false,
                    isDependent = isDependent
                )
            )

            sendViewModel(EventStreamViewModel.LoadingState(stream.isActive))
            if (!stream.isActive) {
                sendViewModel(EventStreamViewModel.Inactive(stream.plan?.config?.inactiveStreamMessage))
            } else {
                sendViewModel(EventStreamViewModel.Active)

                updateQueueState()
            }
        }
    }

    private fun updateQueueState() {
        // Reads the session's cached stream, not the stream that handleStreamUpdate was given.
        val stream = session.stream
        val status = stream?.patientQueueStatus


        if (shouldShowQueueIdle(stream)) {
            sendViewModel(EventStreamViewModel.ShowWaiting)
            sendViewModel(EventStreamViewModel.LoadingState(true))
        } else {
            sendViewModel(
                EventStreamViewModel.QueueState(
                    queueStatusToCode(status),
                    getQueueHeadline(status),
                    getQueueBody(status),
                    status?.status
                )
            )

            // The queue text is announced only when there is no survey and no pre-encounter alert.
            // Example: headline "A" and no body announce "A ".
            if(stream?.patientSurvey == null && !hasPreEncounterAlert(stream)){
                sendViewModel(
                    EventStreamViewModel.Announcement(
                        getQueueHeadline(status) + " " + getQueueBody(status)
                    )
                )
            }

            // Only OFF_HOURS and SUBSCRIBER_VERIFY hide loading; a null status shows it.
            if (status?.status != QueueStatus.OFF_HOURS && status?.status != QueueStatus.SUBSCRIBER_VERIFY) {
                sendViewModel(EventStreamViewModel.LoadingState(true))
            } else {
                sendViewModel(EventStreamViewModel.LoadingState(false))
            }
        }
    }

    /**
     * Traced cases: an encounter with no status gives true. A null or non-zero queueLength gives
     * false. A queue of 0 with no encounter and a WAITING status gives true. The same with
     * OFF_HOURS gives false. An encounter with a status and a queue of 0 gives false.
     */
    private fun shouldShowQueueIdle(activeStream: Stream?): Boolean {

        val encounter = activeStream?.activeEncounter
        val status = activeStream?.patientQueueStatus

        val showAnyway = encounter != null && status == null
        if (showAnyway) return true

        val queueEmpty = activeStream?.queueLength?.let { it == 0 } ?: false
        if (!queueEmpty) return false

        val noQueueContextNeeded = encounter == null &&
                status?.status != QueueStatus.OFF_HOURS &&
                status?.status != QueueStatus.SUBSCRIBER_VERIFY
        return noQueueContextNeeded
    }

    private fun needsLocationSelection(stream: Stream): Boolean {
        // All six checks must pass; a stream with no plan never needs the picker.
        return stream.plan?.patientLocationSelectionEnabled == true
                    && stream.isActive
                    && !hasActiveEncounter(stream)
                    && !locationConfirmed
                    && !stream.needsSubscriberVerification
                    && !stream.planInOffHours
    }

    private fun hasActiveEncounter(stream: Stream): Boolean =
        stream.activeEncounter != null

    /**
     * True only when the alert has a non-empty header or body and there is no active encounter; a
     * null stream or alert gives false.
     */
    private fun hasPreEncounterAlert(stream: Stream?): Boolean {
        return stream?.preEncounterAlert?.let { alert ->
            (alert.header.isNotEmpty() || alert.body.isNotEmpty()) &&
                    stream.activeEncounter == null
        } ?: false

    }

    private fun handleSendFailure(event: SessionAction.SendMessageFailedEvent) {
        // EMPTY shows an error, UNKNOWN marks the message as failed, and PLAN_OUT_OF_SERVICE_HOURS
        // passes the server's message to the off-hours view.
        when (event.reason) {
            SendMessageFailureReason.EMPTY -> sendViewModel(
                EventStreamViewModel.ShowError(
                    R.string.empty_message_error,
                    null,
                    10000L
                )
            )
            SendMessageFailureReason.UNKNOWN -> sendViewModel(EventStreamViewModel.FailedMessage(event.message))
            SendMessageFailureReason.PLAN_OUT_OF_SERVICE_HOURS -> sendViewModel(
                EventStreamViewModel.OffHoursMessage(
                    event.errorMessage
                )
            )
        }
    }

    /**
     * Loads the first page of messages and hides the upload bar.
     */
    private fun finishLoading() {
        serviceInteractor.loadMessages()

        // Records typing as false and emits TypingState(false).
        setTypingIndicator(false)
    }

    override fun scrollToBottom() {
        // The empty placeholder is hidden before the scroll is requested.
        sendViewModel(EventStreamViewModel.EmptyMessage(false))
        sendViewModel(EventStreamViewModel.ScrollToBottom)
    }

    private fun showErrorView(event: ViewEvent.FailedMessageClicked) {
        sendViewModel(EventStreamViewModel.FailedMessage(event.message))
    }

    private fun showProgressNote(viewProgressNote: ViewEvent.ViewProgressNote) {
        val message = viewProgressNote.message
        // The plan name is empty when there is no cached stream or plan.
        val planName = session.stream?.plan?.name ?: ""
        sendViewModel(EventStreamViewModel.ProgressNote(message, planName))
    }

    private fun showPreviewImage(previewImage: ViewEvent.PreviewImage) {
        sendViewModel(EventStreamViewModel.PreviewImage(previewImage))
    }

    /**
     * Only HttpException becomes an Alert.Error, which the alert subscription shows; other
     * throwables are dropped. The body's message is used when it is non-empty, otherwise the
     * default string.
     */
    private fun handleError(throwable: Throwable) {
        if (throwable is HttpException) {
            val errorBody =
                throwable.response().parseErrorBody(BasicError::class)

            val defaultMessage =
                mvpView.getString(R.string.default_error_message)
            val errorMessage = if (errorBody?.errorMessage?.isNotEmpty() == true)
                errorBody.errorMessage else defaultMessage
            session.addAlert(
                Alert.Error(
                    mvpView.getString(R.string.default_error_title), errorMessage
                )
            )
        }
    }

    /**
     * The patient type is "dependent" when the stream belongs to another user, otherwise
     * "patient".
     */
    private fun trackOnboardingConfirm(planId: Int?, isDependent: Boolean) {
        session.addAlert(
            TrackAnalyticsEventAction(
                Analytics.createAnalyticsEvent(
                    "product_patient_onboarding_page",
                    pageName = "confirm_location",
                    patientType = if (isDependent) "dependent" else "patient",
                    planId = planId,
                    streamId = session.secret
                )
            )
        )
    }

    private fun trackLocationSubmit(planId: Int?) {
        session.addAlert(
            TrackAnalyticsEventAction(
                Analytics.createAnalyticsEvent(
                    "product_patient_onboarding_next_screen_click",
                    clickType = "submit_location",
                    patientType = Analytics.getPatientType(),
                    planId = planId,
                    streamId = session.secret
                )
            )
        )
    }

    /**
     * Returns a drawable resource id: the default icon for a null status and the waiting icon for
     * any status not listed.
     */
    private fun queueStatusToCode(status: PatientQueueStatus?): Int {
        if (status == null) {
            return R.drawable.ic_queue_default
        }
        return when (status.status) {
            QueueStatus.ASSIGNED -> R.drawable.ic_queue_assigned
            QueueStatus.OFF_HOURS -> R.drawable.ic_queue_off_hours
            QueueStatus.SUBSCRIBER_VERIFY -> R.drawable.ic_queue_verify
            else -> R.drawable.ic_queue_waiting
        }
    }

    private fun deleteImageFile(pathToDelete: String) {
        // A missing file also makes delete return false, so it is logged the same way.
        if (!File(pathToDelete).delete()) {
            Timber.e("There was a problem deleting the image file")
        }


    }

    /**
     * Posts an analytics click for insurance verification before the dialog is shown.
     */
    private fun trackVerifyInsurance() {
        session.addAlert(
            TrackAnalyticsEventAction(
                Analytics.createAnalyticsEvent(
                    "product_patient_instream_click",
                    clickType = "verify_insurance",
                    patientType = Analytics.getPatientType(),
                    streamId = session.secret
                )
            )
        )
    }

    /**
     * Runs in the presenter's Main-bound scope; the analytics event is posted before the request,
     * and a null location is sent as it is.
     */
    private fun onLocationSelected(location: String?) {

        launch {
            trackLocationSubmit(session.planId)
            val updateUserProfile = UpdateUserProfile(
                locationOfServiceState = location
            )
            updatePatientProfileSuspend(updateUserProfile)
        }
    }

    private suspend fun updatePatientProfileSuspend(event: UpdateUserProfile) {
        // On success the flag is set before applyStream, so the reapplied cached stream no longer
        // needs the picker. On error the flag stays false and an error is shown, which keeps the
        // picker available.
        val result = serviceInteractorLazy.updatePatientProfile(event)

        when (result) {
            is ApiResult.Success -> {
                locationConfirmed = true
                session.setUserProfile(result.data)
                val stream = session.stream
                if (stream != null) {
                    applyStream(stream)
                }
            }
            is ApiResult.Error -> {
                logError("AskLocationPresenterImpl", result.throwable, session)
                sendViewModel(EventStreamViewModel.ShowError(R.string.location_update_error))
            }

        }
    }
}
