/*
 * Runs the chat-style event stream screen: a presenter built in onViewCreated emits view-model
 * states and list diffs, and the fragment turns each state into a UI change through handleEvent
 * and each diff into adapter notifications. User input goes back out as Rx streams (sendEvents,
 * typingEvents, getViewEvents) on the StreamViewContract that the presenter receives as `this`.
 * Permission launchers registered as fields gate two video paths and image picking, which end in
 * VideoSessionActivity or in a chooser whose result returns through onActivityResult. Rx
 * subscriptions are held in disposables and coroutines in job, and onDestroy tears both down along
 * with the network callback registered in onAttach.
 */
package com.welnevan.androidsdk.eventstream.view

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import com.bumptech.glide.Glide
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.PermissionType
import com.welnevan.androidsdk.PermissionUtils
import com.welnevan.androidsdk.showPermissionsNeededAlert
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.ErrorEventLogger
import com.welnevan.androidsdk.coroutines.cirrusActivity
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.getColorCompat
import com.welnevan.androidsdk.coroutines.gone
import com.welnevan.androidsdk.coroutines.hideAnimated
import com.welnevan.androidsdk.coroutines.hideKeyboard
import com.welnevan.androidsdk.coroutines.onStreamDestroyed
import com.welnevan.androidsdk.coroutines.onStreamViewCreated
import com.welnevan.androidsdk.coroutines.setActionBarTitle
import com.welnevan.androidsdk.coroutines.setUpTransitions
import com.welnevan.androidsdk.coroutines.showAnimated
import com.welnevan.androidsdk.coroutines.visible
import com.welnevan.androidsdk.data.Doctor
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.QueueStatus
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.eventstream.model.EventStreamScrollListener
import com.welnevan.androidsdk.eventstream.model.EventStreamToolbarViewModel
import com.welnevan.androidsdk.eventstream.model.EventStreamViewEvent
import com.welnevan.androidsdk.eventstream.model.EventStreamViewModel
import com.welnevan.androidsdk.eventstream.model.ViewEvent
import com.welnevan.androidsdk.eventstream.presenter.DefaultEventStreamToolbar
import com.welnevan.androidsdk.eventstream.presenter.EventStreamPresenterImp
import com.welnevan.androidsdk.eventstream.presenter.EventStreamToolbar
import com.welnevan.androidsdk.eventstream.presenter.EventStreamPresenter
import com.welnevan.androidsdk.eventstream.view.patientsurvey.PatientSurveyFragment
import com.welnevan.androidsdk.imagehandling.CirrusFileProvider
import com.welnevan.androidsdk.imagehandling.ImageLoaderImpl
import com.welnevan.androidsdk.network.connectivity.NetworkStateObserver
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.shared.certpinning.SdkCertSharedPrefs
import com.welnevan.androidsdk.network.EventStreamInteractorImpl
import com.welnevan.androidsdk.video.presenter.StartVideoPresenter
import com.welnevan.androidsdk.video.view.VideoEventListener
import com.welnevan.androidsdk.video.view.VideoSessionActivity
import com.welnevan.androidsdk.widgets.BaseFragment
import com.welnevan.androidsdk.widgets.ProviderBioFragment
import com.welnevan.androidsdk.widgets.asklocation.AskLocationView
import com.welnevan.androidsdk.widgets.queue.QueueStatusBar
import com.welnevan.androidsdk.widgets.subscriber.verification.SubscriberVerificationDialog
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

@Keep
class EventStreamFragment : BaseFragment(), StreamViewContract {

    /**
     * Assigned in setUpRecyclerView. Every use of adapter, messageList or layoutManager before
     * onViewCreated has run throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: StreamEventAdapter
    /**
     * Built on first need by showConnectionSnackbar and then kept, so later banner updates show
     * and retext the same snackbar rather than stacking new ones.
     */
    private var connectionSnackbar: Snackbar? = null
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings. Cancelling it
     * in onDestroy stops every coroutine this fragment launched, such as the delayed survey.
     */
    private val job: Job = SupervisorJob()
    /**
     * Main dispatcher, so launched blocks can touch views and the fragment manager directly.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main
    /**
     * Stays null until the first onViewCreated. It is not recreated when only the view is rebuilt,
     * so its state outlives a back-stack round trip.
     */
    private var eventStreamPresenter: EventStreamPresenter? = null
    /**
     * Makes sure the pre-encounter alert is shown at most once per fragment instance, however many
     * notices arrive.
     */
    private var hasSeenPreEncounterAlert = false
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var messageList: RecyclerView
    private var openTokDisabledAlertDialog: AlertDialog? = null
    private var preEncounterAlert: AlertDialog? = null
    /**
     * setToolbarTitle and toggleProviderBioButton act only while this reports isToolbarVisible()
     * as false.
     */
    private var toolbarPresenter: EventStreamToolbar = DefaultEventStreamToolbar
    private val session: CirrusSession = SdkSession
    /**
     * Registered as a network callback in onAttach and unregistered in onDestroy. The pair must
     * stay matched or the callback stays live.
     */
    private val networkObserver = NetworkStateObserver(session)
    /**
     * Picks the menu that onCreateOptionsMenu inflates. Change it only through
     * updateToolbarMenuItem so the menu is redrawn.
     */
    private var toolbarMenuItem = EventStreamFragment.ToolbarMenuItem.NONE

    /**
     * Cleared and refilled by subscribe, and disposed in onDestroy.
     */
    private val disposables = mutableListOf<Disposable>()
    /**
     * A PublishSubject delivers only events emitted after a subscriber attaches. The queue bar,
     * the location overlay and the options menu push into it, and getViewEvents exposes it.
     */
    private val viewEventSubject = PublishSubject.create<EventStreamViewEvent>()

    // region results launchers
    private val videoPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val isAllPermissionsGranted = permissions?.values?.all { it == true } ?: false
        // registerForActivityResult has to run before the fragment reaches CREATED, which is why
        // every launcher is a field initializer. A grant goes straight to the activity, using the
        // session the presenter already holds.
        if (isAllPermissionsGranted) {
            Timber.d("All permissions granted: $permissions")
            startVideoSessionActivity()
        } else {
            Timber.d("Video Permissions Denied $permissions")
            // A denial is logged with the video session, user and encounter ids before the
            // rationale or settings dialog is chosen.
            sendDevicePermissionsDeniedEvent()
            handlePermissionsDenied(PermissionType.VIDEO)
        }
    }

    // A "video:now" frame: the alert asks for the video permissions, then the presenter creates the session.
    private val videoNowPermissionsLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions -> startVideoPresenter.onPermissionResult(permissions.values.all { it }) }

    /**
     * This launcher's callback reads startVideoPresenter, which is declared further down. That
     * works because the callback runs only after construction has finished.
     */
    private val startVideoPresenter: StartVideoPresenter = StartVideoPresenter(object : VideoEventListener {
        // Runs when the presenter needs the video permissions. If they are already held it reports
        // true at once; otherwise the request goes through videoNowPermissionsLauncher, whose
        // result is reported back.
        override fun showVideoAlert(streamId: String) {
            // Launched on the fragment's main-thread scope, so the alert is dropped if job has
            // been cancelled.
            launch {
                showPermissionsNeededAlert(PermissionType.VIDEO) {
                    PermissionUtils.checkPermissions(requireContext(), PermissionType.VIDEO,
                        { startVideoPresenter.onPermissionResult(true) },
                        { PermissionUtils.requestPermissions(videoNowPermissionsLauncher, PermissionType.VIDEO) })
                }
            }
        }
    }, session, EventStreamInteractorImpl(session), lifecycle)

    /**
     * When every requested permission is granted, the presenter's addImage runs. Otherwise the
     * denial goes through the same rationale or settings handling that video uses.
     */
    private val imagePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val isAllPermissionsGranted = permissions?.values?.all { it == true } ?: false
        if (isAllPermissionsGranted) {
            Timber.d("All permissions granted: $permissions")
            eventStreamPresenter?.addImage()
        } else {
            Timber.d("Image Permissions Denied $permissions")
            handlePermissionsDenied(PermissionType.IMAGE)
        }
    }
    // endregion

    // region announceForAccessibility
    private fun announceForAccessibility(announcement: String) {
        // Does nothing once the view is gone, for example after onDestroyView.
        view?.announceForAccessibility(announcement)
    }
    // endregion

    // region checkAndRequestPermissions
    private fun checkAndRequestPermissions(permissionType: PermissionType) {
        // Both actions must be assigned in each branch before checkPermissions runs. On grant,
        // video opens the session activity and image asks the presenter to add an image; otherwise
        // the matching launcher requests the permissions and its callback handles the result.
        val onPermissionGranted: () -> Unit
        val launchPermissionRequest: () -> Unit
        when (permissionType) {
            PermissionType.VIDEO -> {
                onPermissionGranted = { startVideoSessionActivity() }
                launchPermissionRequest = {
                    PermissionUtils.requestPermissions(videoPermissionsLauncher, permissionType)
                }
            }
            PermissionType.IMAGE -> {
                onPermissionGranted = { eventStreamPresenter?.addImage() }
                launchPermissionRequest = {
                    PermissionUtils.requestPermissions(imagePermissionsLauncher, permissionType)
                }
            }
        }

        PermissionUtils.checkPermissions(
            requireContext(),
            permissionType,
            onPermissionGranted,
            launchPermissionRequest
        )
    }
    // endregion

    // region clearMessageTextField
    private fun clearMessageTextField() {
        view?.findViewById<MessageInputBar>(R.id.message_input_bar)?.clearText()
    }
    // endregion

    // region connectionString
    private fun connectionString(reconnectingIn: Long): CharSequence {
        // reconnectingIn at 0 through 5 reads "Reconnecting now...". Anything larger is shown
        // minus five, so 12 reads "Reconnecting in 7 seconds".
        val connectionNow = if (reconnectingIn in 0L..5L) {
            "Reconnecting now..."
        } else {
            "Reconnecting in ${reconnectingIn - 5} seconds"
        }
        val content = SpannableStringBuilder()
            .append(connectionNow)
        // Colours the whole text black. showConnectionSnackbar builds its offline text the same
        // way.
        content.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0,
            connectionNow.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return content
    }
    // endregion

    // region dismissError
    private fun dismissError() {
        val errorLayout = view?.findViewById<FrameLayout?>(R.id.flStreamErrorLayout)
        // With the error layout GONE, toggleEmptyMessageState can show the empty-stream view
        // again.
        errorLayout?.visibility = View.GONE
    }
    // endregion

    // region displayCustomLengthToast
    private fun displayCustomLengthToast(message: String, durationMillis: Long) {
        // The local holder gives the timer a mutable reference that onFinish can clear.
        class ToastHolder { var toast : Toast? = null }
        val toastHolder = ToastHolder() // used to access the toast variable
        toastHolder.toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        // onTick shows the same short toast again every COUNTDOWN_INTERVAL until durationMillis
        // runs out. For 6000 ms, ticks come at roughly 0, 2050 and 4100 ms, so about six seconds
        // in all, and onFinish then cancels it.
        class ToastDurationTimer : CountDownTimer(durationMillis, COUNTDOWN_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) { toastHolder.toast?.show() }
            override fun onFinish() { toastHolder.toast?.cancel(); toastHolder.toast = null }
        }
        ToastDurationTimer().start()
    }
    // endregion

    // region displayError
    private fun displayError(customErrorLayout: View?, errorToDisplay: CirrusEvents) {
        // Empties the error container, then shows it and raises it above its siblings, whatever
        // content it receives next.
        val errorLayout = view?.findViewById<FrameLayout>(R.id.flStreamErrorLayout)
        errorLayout?.removeAllViews()
        view?.findViewById<FrameLayout>(R.id.flStreamErrorLayout)?.visible()
        view?.findViewById<FrameLayout>(R.id.flStreamErrorLayout)?.bringToFront()
        // A caller-supplied view is used as given. Otherwise an ErrorStateView is built for the
        // CirrusEvents value.
        if (customErrorLayout != null) {
            // A View can have only one parent, and addView throws if it is still attached
            // elsewhere, so it is detached first.
            if (customErrorLayout.parent != null) {
                (customErrorLayout.parent as ViewGroup).removeView(customErrorLayout)
            }
            view?.findViewById<FrameLayout>(R.id.flStreamErrorLayout)?.addView(customErrorLayout)
        } else {
            view?.findViewById<FrameLayout>(R.id.flStreamErrorLayout)?.removeAllViews()
            view?.findViewById<FrameLayout>(R.id.flStreamErrorLayout)?.addView(
                ErrorStateView(
                    requireContext(),
                    errorToDisplay
                )
            )
        }
    }
    // endregion

    // region displayImageDetails
    private fun displayImageDetails(previewImage: ViewEvent.PreviewImage) {
        Timber.d("Preview Image %s", previewImage.imageUrl)
        // Uses the tapped image view's transitionName, together with the shared element name, to
        // link the thumbnail to the zoomed image.
        val zoomFragment = ZoomImageFragment.newInstance(previewImage.imageUrl, previewImage.view.transitionName)
        val transitionSet = TransitionInflater.from(context).inflateTransition(R.transition.shared)
        zoomFragment.sharedElementEnterTransition = transitionSet
        zoomFragment.sharedElementReturnTransition = transitionSet
        exitTransition = Fade()
        // Holds this fragment's enter transition until setUpViews calls
        // startPostponedEnterTransition.
        postponeEnterTransition()
        // The zoom screen is added over this fragment in R.id.container rather than replacing it,
        // and it is pushed to the back stack, so Back removes it.
        parentFragmentManager.beginTransaction()
            .add(R.id.container, zoomFragment, "Image details")
            .addSharedElement(previewImage.view, previewImage.sharedElementName)
            .addToBackStack(null)
            .commit()
    }
    // endregion

    // region displayInactiveStreamMessage
    private fun displayInactiveStreamMessage(message: String?) {
        // The ConstraintLayout is cloned, edited and applied back. The messages list's bottom is
        // tied to the top of the inactive banner so the last messages stay above it.
        val streamContainer = view?.findViewById<ConstraintLayout>(R.id.messages_layout)!!
        val constraintSet = ConstraintSet()
        constraintSet.clone(streamContainer)
        constraintSet.connect(
            R.id.messages_list, ConstraintSet.BOTTOM,
            R.id.inactiveStreamMessage, ConstraintSet.TOP, 0
        )
        constraintSet.applyTo(streamContainer)
        // With a null message, the default inactive-stream string is shown.
        view?.findViewById<InactiveStreamMessage>(R.id.inactiveStreamMessage)
            ?.setTitle(message ?: getString(R.string.inactive_stream_default_message))
    }
    // endregion

    // region displayMessageFailedAlert
    private fun displayMessageFailedAlert() {
        displayToast(R.string.error_message_send_failed)
    }
    // endregion

    // region displayMessageRetryAlert
    private fun displayMessageRetryAlert(message: Message) {
        // Resend is on the negative button: it sends the same Message through the presenter again.
        // Discard is on the positive button and removes the message from the presenter.
        AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogStyle)
            .setMessage(getString(R.string.failed_message_title))
            .setNegativeButton(
                context?.getString(R.string.failed_message_resend_button),
                { dialog: DialogInterface, _: Int ->
                    eventStreamPresenter?.addMessage(message)
                    dialog.dismiss()
                })
            .setPositiveButton(
                context?.getString(R.string.failed_message_discard_button),
                { _: DialogInterface, _: Int ->
                    eventStreamPresenter?.removeMessage(message)
                })
            .show()
    }
    // endregion

    // region displayProgressNote
    private fun displayProgressNote(progressNote: Message, planName: String) {
        // Follows the same pattern as the bio and survey screens: hide the keyboard, set up
        // transitions, then add over R.id.container with a back-stack entry.
        val progressNoteFragment = ProgressNoteFragment.newInstance(progressNote, planName)
        hideKeyboard()
        progressNoteFragment.setUpTransitions()
        parentFragmentManager.beginTransaction()
            .add(R.id.container, progressNoteFragment, "progress_note_fragment")
            .addToBackStack(null)
            .commit()
    }
    // endregion

    // region displayQueueStatus
    private fun displayQueueStatus(
        color: Int,
        title: String,
        subtitle: String,
        queueStatusType: QueueStatus?
    ) {
        // Passing viewEventSubject lets the bar push its own user events into the stream that
        // getViewEvents exposes.
        view?.findViewById<QueueStatusBar>(R.id.queueStatusBar)
            ?.setStatus(title, subtitle, color, queueStatusType, viewEventSubject)
    }
    // endregion

    // region displaySnackbar
    private fun displaySnackbar(message: Int) {
        // The snackbar is anchored to whichever view has focus in the activity. If nothing has
        // focus, no snackbar is shown. It stays up until the Dismiss action is tapped.
        val v = activity?.currentFocus
        v?.let {
            val snackbar = Snackbar.make(v, getString(message), BaseTransientBottomBar.LENGTH_INDEFINITE)
            snackbar
                .setAction(
                    "Dismiss"
                ) { snackbar.dismiss() }.show()
        }
    }
    // endregion

    // region displayToast
    private fun displayToast(message: String, duration: Long? = null) {
        // A given duration goes through the repeating-toast timer. Without one, the text is shown
        // once as a short toast.
        if (duration != null) {
            displayCustomLengthToast(message, duration)
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Resolves a string resource, formatted with arg when one is given. It then follows the same
     * duration rule as the String overload.
     */
    private fun displayToast(message: Int, arg: String? = null, duration: Long? = null) {
        val messageString = if (arg != null) getString(message, arg) else getString(message)
        if (duration != null) {
            displayCustomLengthToast(messageString, duration)
        } else {
            displayToast(messageString, duration)
        }
    }
    // endregion

    // region handlePermissions
    private fun handlePermissionsDenied(permissionType: PermissionType) {
        // When the system says a rationale should be shown, the dialog's callback runs the whole
        // check and request again. Otherwise the permanently-denied dialog is shown.
        if (PermissionUtils.shouldShowRationale(this, permissionType)) {
            PermissionUtils.showRationaleDialog(this, permissionType) {
                // Try again after explaining
                checkAndRequestPermissions(permissionType)
            }
        } else {
            PermissionUtils.showPermanentlyDeniedDialog(this, permissionType)
        }
    }
    // endregion

    // region hideInactiveStreamMessage
    private fun hideInactiveStreamMessage() {
        view?.findViewById<InactiveStreamMessage>(R.id.inactiveStreamMessage)?.hide()
    }
    // endregion

    // region hideQueueStatus
    private fun hideQueueStatus() {
        // The "No longer in queue" announcement is made only when the bar was visible, so repeated
        // hide events are not spoken again.
        val isVisible = view?.findViewById<QueueStatusBar>(R.id.queueStatusBar)?.visibility == View.VISIBLE
        if(isVisible){
            announceForAccessibility("No longer in queue")
        }
        view?.findViewById<QueueStatusBar>(R.id.queueStatusBar)?.hideBar()
    }
    // endregion

    // region isScrolledToBottom
    private fun isScrolledToBottom(): Boolean {
        // Counts as at the bottom when the last visible position is within two of the end. With 10
        // items, position 8 or 9 qualifies and 7 does not.
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        val bottomThreshold = 2
        return lastVisiblePosition >= adapter.itemCount - bottomThreshold
    }
    // endregion

    // region loading
    private fun loading(isLoading: Boolean) {
        if (isLoading) {
            // bringToFront draws the spinner above the list and the error layout while loading.
            view?.findViewById<ProgressBar?>(R.id.pbStreamLoading)?.visible()
            view?.findViewById<ProgressBar?>(R.id.pbStreamLoading)?.bringToFront()
        } else {
            view?.findViewById<ProgressBar?>(R.id.pbStreamLoading)?.gone()
        }
    }
    // endregion

    // region onDestroy
    override fun onDestroy() {
        super.onDestroy()
        // Removes the network callback registered in onAttach.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkObserver)
        connectionSnackbar?.dismiss()
        // Disposes the Rx subscriptions, then cancels the coroutine job, so no late event or
        // delayed launch reaches a destroyed fragment.
        disposeAll(disposables)
        job.cancel()
        updateBackButton()
        onStreamDestroyed()
        // Undoes the setChatVisible(true) made in onCreate.
        session.setChatVisible(false)
        context?.let {
            // Glide's clearDiskCache must not run on the main thread, so it gets its own thread.
            // clearMemory must run on the main thread, so it stays here.
            Thread(Runnable {
                Glide.get(it).clearDiskCache()
            }).start()
            Glide.get(it).clearMemory()
        }
    }
    // endregion

    // region onSendImagePressed
    private fun onSendImagePressed() {
        checkAndRequestPermissions(PermissionType.IMAGE)
    }
    // endregion

    // region overrides
    override fun getStringResource(stringResId: Int, formatArgument: String): String? {
        // Returns null when the fragment is not attached to a context.
        return context?.getString(stringResId, formatArgument)
    }
    // endregion

    // region resetToolbar
    private fun resetToolbar() {
        // Calls setToolbarVisible(false) first. The title and bio-button updates that follow take
        // effect only while isToolbarVisible() is false.
        toolbarPresenter.setToolbarVisible(false)
        val encounter = session.stream?.activeEncounter
        // The title is the active encounter's doctor name when there is one, otherwise the plan
        // name, otherwise an empty string.
        val title = if (encounter?.doctor?.name != null) {
            session.stream?.activeEncounter?.doctor?.name ?: ""
        } else {
            session.stream?.plan?.name ?: ""
        }
        // The bio button is offered only when the doctor's bio is neither null nor blank.
        toggleProviderBioButton(session.stream?.activeEncounter?.doctor?.bio.isNullOrBlank().not())
        setToolbarTitle(title)
    }
    // endregion

    // region scrollToBottom
    private fun scrollToBottom() {
        // With an empty adapter this asks for position -1.
        messageList.scrollToPosition(adapter.itemCount - 1)
    }
    // endregion

    // region sendDevicePermissionsDeniedEvent
    private fun sendDevicePermissionsDeniedEvent(){
        // Uses whatever video session the presenter holds, which may be null. The user and
        // encounter ids come from the session.
        val videoSessionId = eventStreamPresenter?.getVideoSession()?.sessionId
        ErrorEventLogger.logError("Audio and Video permissions denied", videoSessionId, session.currentUserId, session.stream?.activeEncounter?.id)
    }
    // endregion

    // region setAskLocationVisibility
    private fun setAskLocationVisibility(shouldShow: Boolean, isDependent: Boolean) {
        if(shouldShow) {
            // Before the overlay animates in, the keyboard is hidden, the button's progress is
            // reset, and the overlay is given the dependent flag, the patient's first name, the
            // persisted location and the event subject.
            hideKeyboard()
            view?.findViewById<AskLocationView>(R.id.locationRequestOverlay)?.setButtonProgress(false)
            view?.findViewById<AskLocationView>(R.id.locationRequestOverlay)?.setUp(isDependent, session.stream?.patient?.firstName.orEmpty())
            view?.findViewById<AskLocationView>(R.id.locationRequestOverlay)?.setSubtitle(isDependent)
            view?.findViewById<AskLocationView>(R.id.locationRequestOverlay)?.setPersistedLocationSelection(session.currentUser?.currentLocation)
            view?.findViewById<AskLocationView>(R.id.locationRequestOverlay)?.setEventSubject(viewEventSubject)
            view?.findViewById<AskLocationView>(R.id.locationRequestOverlay)?.showAnimated()
        } else {
            view?.findViewById<AskLocationView>(R.id.locationRequestOverlay)?.hideAnimated()
        }
    }

    // endregion

    // region setEditMessageVisibility
    private fun setEditMessageVisibility(isVisible: Boolean) {
        val messageInputBar = view?.findViewById<MessageInputBar?>(R.id.message_input_bar)
        // Used for LoadingState: the input bar is shown or removed from layout entirely.
        when (isVisible) {
            true -> messageInputBar?.visible()
            false -> messageInputBar?.gone()
        }
    }
    // endregion

    // region setImageLoading
    private fun setImageLoading(loading: Boolean) {
        val loadingBar = view?.findViewById<MessageLoadingBar?>(R.id.messageLoadingBar)
        // This is the bar under the messages that TypingState drives. It is not the full-screen
        // progress bar that loading controls.
        if (loading) loadingBar?.visible() else loadingBar?.gone()
    }
    // endregion

    // region setStream
    private fun setStream(stream: Stream) {
        adapter.updateStream(stream)
        // The title is changed only when the plan name is non-blank, so the !! on the next line
        // always sees a non-null name.
        if (stream.plan?.name.isNullOrBlank().not()) {
            setToolbarTitle(stream.plan?.name!!)
        }
    }
    // endregion

    // region setToolbarTitle
    private fun setToolbarTitle(title: String) {
        // The action bar title is used only while the custom toolbar reports it is not visible.
        if (!toolbarPresenter.isToolbarVisible()) {
            setActionBarTitle(title)
        }
    }
    // endregion

    // region setUpRecyclerView
    private fun setUpRecyclerView() {
        // Needs the presenter that onViewCreated creates before calling setUpViews. The adapter
        // starts from the presenter's current message list.
        val presenter = eventStreamPresenter
            ?: throw IllegalStateException("Cannot set up the event stream RecyclerView with a null presenter")
        adapter = StreamEventAdapter(layoutInflater, presenter.getMessages())
        messageList = view?.findViewById(R.id.messages_list)!!
        messageList.adapter = adapter
        // The scroll listener gets both the fragment, as the contract, and the presenter.
        messageList.addOnScrollListener(EventStreamScrollListener(this, presenter))
        layoutManager = LinearLayoutManagerWrapper(requireContext())
        // stackFromEnd starts the content at the bottom of the list, so a short conversation sits
        // just above the input bar.
        layoutManager.stackFromEnd = true
        messageList.layoutManager = layoutManager
    }
    // endregion

    // region setUpViews
    private fun setUpViews() {
        // Releases any enter transition held back by postponeEnterTransition, for example from
        // displayImageDetails.
        startPostponedEnterTransition()
        setUpRecyclerView()
        // Must run after setUpRecyclerView, because diff results are dispatched to the adapter
        // straight away.
        subscribe()
        view?.findViewById<MessageLoadingBar?>(R.id.messageLoadingBar)?.gone()
        view?.findViewById<QueueStatusBar?>(R.id.queueStatusBar)?.gone()
        view?.findViewById<MessageInputBar?>(R.id.message_input_bar)?.setAttachmentButtonListener { onSendImagePressed() }
        // Scrolls to the last item 700 ms after a tap on the text field is released.
        view?.findViewById<MessageInputBar>(R.id.message_input_bar)!!.setEditTextTouchListener() { view: View?, motionEvent: MotionEvent ->
            if (MotionEvent.ACTION_UP == motionEvent.action) {
                Handler(Looper.getMainLooper()).postDelayed({
                    scrollToBottom()
                }, 700)
            }
            // Returns the click result, or false when the touched view is null.
            view?.performClick() ?: false
        }
        setImageLoading(false)
    }
    // endregion

    // region setWelcomeMessage
    private fun setWelcomeMessage(header: String?, body: String?) {
        // The header is set only when one is given, but the body is always set, even to null.
        header?.let { view?.findViewById<EmptyStreamView?>(R.id.emptyStreamMessageLayout)?.setHeader(header) }
        view?.findViewById<EmptyStreamView?>(R.id.emptyStreamMessageLayout)?.setBody(body)
    }
    // endregion

    // region showConnectionSnackbar
    private fun showConnectionSnackbar() {
        // Runs only while the messages list exists, since the snackbar is anchored to it.
        if (view?.findViewById<View?>(R.id.messages_list) != null) {
            val connectionLostText = getString(R.string.network_offline)
            val content = SpannableStringBuilder()
                .append(connectionLostText)
            content.setSpan(
                ForegroundColorSpan(Color.BLACK),
                0,
                connectionLostText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Indefinite, so it stays up until dismissed by the action, by
            // showConnectivitySnackbar or in onDestroy.
            connectionSnackbar = Snackbar.make(view?.findViewById(R.id.messages_list)!!, content, Snackbar.LENGTH_INDEFINITE)
            connectionSnackbar?.setAction("Dismiss") { connectionSnackbar?.dismiss() }
            val backgroundColor = getColorCompat(R.color.connection_snackbar_background)
            connectionSnackbar?.view?.setBackgroundColor(backgroundColor)
            connectionSnackbar?.setActionTextColor(getColorCompat(R.color.connection_snackbar_action))
            connectionSnackbar?.show()
            val connectionLostAnnounceText = getString(R.string.network_offline_accessibility)
            announceForAccessibility(connectionLostAnnounceText)
        }
    }
    // endregion

    // region showConnectivitySnackbar
    private fun showConnectivitySnackbar(isReconnecting: Boolean, reconnectingIn: Long) {
        if (isReconnecting) {
            Timber.tag("EventStreamFragment").d("showConnectivitySnackbar() -> show")
            // Shows the existing snackbar again, or builds it the first time. Either way the text
            // is then replaced with the reconnect countdown.
            connectionSnackbar?.let {
                connectionSnackbar?.show()
            } ?: showConnectionSnackbar()
            connectionSnackbar?.setText(connectionString(reconnectingIn))
        } else {
            Timber.tag("EventStreamFragment").d("showConnectivitySnackbar() -> dismiss")
            // The back-online announcement is made even if no snackbar was ever shown.
            connectionSnackbar?.dismiss()
            val reconnectedText = getString(R.string.network_online_accessibility)
            announceForAccessibility(reconnectedText)
        }
    }
    // endregion

    // region showErrorAlert
    private fun showErrorAlert(message: String?) {
        // A null message falls back to the service-hours error string. No dialog is built while
        // the fragment is detached.
        val messageToDisplay = message ?: getString(R.string.plan_service_hours_fallback_error_message)
        if (context != null) {
            AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogStyle)
                .setTitle(R.string.error_title)
                .setMessage(messageToDisplay)
                .setPositiveButton(
                    R.string.file_error_done_button,
                    { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    })
                .create().show()
        }
    }
    // endregion

    // region showOpenTokDisabledAlert
    private fun showOpenTokDisabledAlert() {
        Timber.e(
            "OpenTok is disabled! Please include OpenTok as a dependency in order to receive a video session"
        )
        // The dialog is built once and kept. It is shown only when not already on screen, so
        // repeated calls never stack copies.
        if (openTokDisabledAlertDialog == null) {
            openTokDisabledAlertDialog = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogStyle)
                .setTitle(getString(R.string.error_title))
                .setCancelable(true)
                .setPositiveButton(R.string.exit_encounter_acknowledge_button) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .create()
        }
        if (openTokDisabledAlertDialog?.isShowing == false) {
            openTokDisabledAlertDialog?.show()
        }
    }
    // endregion

    // region showPatientSurvey
    private fun showPatientSurvey(){
        // Waits one second on the main dispatcher before adding the survey. If onDestroy cancels
        // job during that wait, the survey is never added.
        launch {
            delay(1000)
            val patientSurveyFragment = PatientSurveyFragment.newInstance()
            this@EventStreamFragment.hideKeyboard()
            patientSurveyFragment.setUpTransitions()
            parentFragmentManager.beginTransaction()
                .add(R.id.container, patientSurveyFragment, "Patient_Survey")
                .addToBackStack(null)
                .commit()
        }
    }
    // endregion

    // region showPreEncounterAlert
    private fun showPreEncounterAlert(messageText: String?, headingText: String?) {

        activity?.let {
            // Skips activities that are finishing, so no dialog window is attached to an activity
            // that is going away.
            if (!it.isFinishing) {
                if (preEncounterAlert == null) {
                    preEncounterAlert = AlertDialog.Builder(it, R.style.AppTheme_AlertDialogStyle)
                        .setPositiveButton(
                            R.string.pre_encounter_alert_got_it_button
                        ) { dialog, _ -> dialog.dismiss() }
                        .create()
                }
                // The message and title are updated on every call, but show() runs only on the
                // first notice that finds the dialog hidden.
                preEncounterAlert?.run {
                    setMessage(messageText)
                    setTitle(headingText)

                    if (!isShowing && !hasSeenPreEncounterAlert) {
                        hasSeenPreEncounterAlert = true
                        show()
                    }
                }
            }
        }
    }
    // endregion

    // region showProviderBioFragment
    private fun showProviderBioFragment(doctor: Doctor) {
        // The back-stack entry means Back removes the bio screen.
        val providerBioFragment = ProviderBioFragment.newInstance(doctor)
        hideKeyboard()
        providerBioFragment.setUpTransitions()
        parentFragmentManager.beginTransaction()
            .add(R.id.container, providerBioFragment, "Bio")
            .addToBackStack(null)
            .commit()
    }
    // endregion

    // region startPicker
    private fun startPicker(imageFileName: String) {
        try {
            // The gallery pick is the chooser's main target, and EXTRA_LOCAL_ONLY limits it to
            // images already on the device. The camera is offered as an extra choice through
            // EXTRA_INITIAL_INTENTS.
            val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val file = File(imageFileName)
            // On API 24 and above the camera gets a FileProvider content URI (a file URI may not
            // leave the app there); below that it gets a plain file URI.
            val outputUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               FileProvider.getUriForFile(
                   requireContext(), CirrusFileProvider.getAuthority(context), file)
            } else Uri.fromFile(file)
            // The camera writes the full image to this path; the presenter chose it in
            // LaunchCamera.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)

            val chooserIntent = Intent.createChooser(galleryIntent, "Select Picture")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))

            // The outcome arrives in onActivityResult under PICK_IMAGE_REQUEST.
            startActivityForResult(chooserIntent, PICK_IMAGE_REQUEST)
        } catch (exception: Exception) {
            // Any failure while building or starting the chooser ends in a generic error toast.
            displayToast(getString(R.string.image_chooser_generic_error))
        }
    }
    // endregion

    // region startVideoSessionActivity
    private fun startVideoSessionActivity() {
        try {
            // Each missing field is passed as an empty string rather than null.
            val videoSessionId = eventStreamPresenter?.getVideoSession()?.sessionId ?: ""
            val accessToken = eventStreamPresenter?.getVideoSession()?.token ?: ""
            val apiKey = eventStreamPresenter?.getVideoSession()?.apiKey ?: ""
            VideoSessionActivity.start(requireContext(), videoSessionId, accessToken, apiKey)
        } catch (e: ClassNotFoundException) {
            showOpenTokDisabledAlert()
        } catch (e: NoClassDefFoundError) {
            showOpenTokDisabledAlert()
        }
    }
    // endregion

    // region subscribe
    private fun subscribe() {
        eventStreamPresenter?.apply {
            // Existing subscriptions are disposed first, so running this on every view creation
            // never leaves duplicate subscribers.
            disposeAll(disposables)
            disposables.add(toolbarPresenter.observeToolbarEvents().subscribe { subscribeToolbar(it) })
            // Inside apply, `this` is the presenter, so the fragment is named explicitly. DiffUtil
            // then calls onInserted, onRemoved, onMoved and onChanged below.
            disposables.add(observeDiffResults().subscribe { it.dispatchUpdatesTo(this@EventStreamFragment) })
            disposables.add(observeEvents().subscribe { handleEvent(it) })
            // Sessions emitted by the start-video presenter open VideoSessionActivity directly,
            // with null fields passed as empty strings. Errors are only logged.
            disposables.add(startVideoPresenter.getVideoSessionStream().subscribe({
                VideoSessionActivity.start(requireContext(), it.sessionId ?: "", it.token ?: "", it.apiKey ?: "")
            }, Timber::e))
        }
    }
    // endregion

    // region subscribeToolbar
    private fun subscribeToolbar(viewModel: EventStreamToolbarViewModel) {
        when (viewModel) {
            is EventStreamToolbarViewModel.ProviderBioButton -> toggleProviderBioButton(viewModel.show)
            is EventStreamToolbarViewModel.Title -> setToolbarTitle(viewModel.title)
            // Reset, ShowPatientSurveySkip and ClearMenuItem are matched by identity, with no
            // `is`.
            EventStreamToolbarViewModel.Reset -> resetToolbar()
            EventStreamToolbarViewModel.ShowPatientSurveySkip -> updateToolbarMenuItem(ToolbarMenuItem.PATIENT_SURVEY_SKIP)
            EventStreamToolbarViewModel.ClearMenuItem -> updateToolbarMenuItem(ToolbarMenuItem.NONE)
        }
    }
    // endregion

    // region handleEvent
    private fun handleEvent(state: EventStreamViewModel) {
        // Sends each presenter state to one UI method. Active and HideInactiveStream both hide the
        // inactive banner. Any state not matched is only logged.
        when (state) {
            is EventStreamViewModel.Announcement -> {
                announceForAccessibility(state.text)
            }
            is EventStreamViewModel.ImageUploads -> {
                // Needs a view: the !! throws if this state arrives after onDestroyView.
                view?.findViewById<MessageInputBar>(R.id.message_input_bar)!!
                    .showAttachmentButton = state.isVisible
            }
            is EventStreamViewModel.ConnectionBanner -> showConnectivitySnackbar(state.showSnackbar, state.reconnectingIn)
            is EventStreamViewModel.LoadingState -> setEditMessageVisibility(state.isVisible)
            is EventStreamViewModel.EmptyMessage -> toggleEmptyMessageState(state.isEmpty)
            is EventStreamViewModel.PreviewImage -> displayImageDetails(state.previewImage)
            is EventStreamViewModel.TypingState -> setImageLoading(state.isLoading)
            is EventStreamViewModel.ProgressState -> loading(state.isLoading)
            is EventStreamViewModel.PreEncounterNotice -> showPreEncounterAlert(state.body, state.header)
            is EventStreamViewModel.FailedMessage -> displayMessageRetryAlert(state.message)
            is EventStreamViewModel.ErrorView -> displayError(state.customView, state.error)
            EventStreamViewModel.Active -> hideInactiveStreamMessage()
            is EventStreamViewModel.ProgressNote -> displayProgressNote(state.message, state.planName)
            is EventStreamViewModel.ProviderChanged -> showProviderBioFragment(state.provider)
            is EventStreamViewModel.QueueState -> displayQueueStatus(
                state.color,
                state.title,
                state.subtitle,
                state.status
            )
            is EventStreamViewModel.SnackbarMessage -> displaySnackbar(state.resource)

            is EventStreamViewModel.StreamInfo -> setStream(state.stream)

            is EventStreamViewModel.LaunchCamera -> startPicker(state.path)
            is EventStreamViewModel.ShowError -> displayToast(state.resource, state.variable, state.duration)
            is EventStreamViewModel.TypingIndicator -> userIsTyping(state.user)
            is EventStreamViewModel.Welcome -> setWelcomeMessage(state.name, state.message)
            is EventStreamViewModel.Inactive -> displayInactiveStreamMessage(state.message)
            is EventStreamViewModel.Survey -> showPatientSurvey()
            is EventStreamViewModel.LocationSelection -> setAskLocationVisibility(state.show, state.isDependent)
            is EventStreamViewModel.OffHoursMessage -> showErrorAlert(state.message)

            EventStreamViewModel.ClearMessageText -> clearMessageTextField()
            EventStreamViewModel.DismissError -> dismissError()
            EventStreamViewModel.ShowWaiting -> hideQueueStatus()
            EventStreamViewModel.MessageFailed -> displayMessageFailedAlert()
            EventStreamViewModel.ScrollToBottom -> scrollToBottom()
            EventStreamViewModel.HideInactiveStream -> hideInactiveStreamMessage()
            else -> {
                Timber.d("Could NOT handle event: $state")
            }
        }
    }
    // endregion

    // region toggleEmptyMessageState
    private fun toggleEmptyMessageState(shouldShow: Boolean) {
        // The empty-stream view is shown only when the error layout is GONE. If the error layout
        // cannot be found, the comparison is false and nothing is shown.
        if (shouldShow) {
            val isErrorHidden = view?.findViewById<FrameLayout>(R.id.flStreamErrorLayout)?.visibility == View.GONE
            if (isErrorHidden) {
                view?.findViewById<EmptyStreamView?>(R.id.emptyStreamMessageLayout)?.visible()
                view?.findViewById<EmptyStreamView?>(R.id.emptyStreamMessageLayout)?.bringToFront()
            }
        } else {
            view?.findViewById<EmptyStreamView?>(R.id.emptyStreamMessageLayout)?.gone()
        }
    }
    // endregion

    // region toggleProviderBioButton
    private fun toggleProviderBioButton(shouldShow: Boolean) {
        // Nothing changes while the custom toolbar is visible. Otherwise the bio menu item is
        // switched and the doctor's name becomes the title when it is non-blank.
        if (!toolbarPresenter.isToolbarVisible()) {
            if (shouldShow) {
                updateToolbarMenuItem(ToolbarMenuItem.PROVIDER_BIO)
            } else {
                updateToolbarMenuItem(ToolbarMenuItem.NONE)
            }
            val title = session.stream?.activeEncounter?.doctor?.name
            if (!title.isNullOrBlank()) {
                setToolbarTitle(title)
            }
        }
    }

    private fun updateToolbarMenuItem(menuItem: ToolbarMenuItem) {
        toolbarMenuItem = menuItem
        // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which reads
        // toolbarMenuItem.
        activity?.invalidateOptionsMenu()
    }
    // endregion

    // region userIsTyping
    private fun userIsTyping(userName: String?) {
        // getString needs an attached fragment, hence the isAdded check. A null name, or a
        // detached fragment, clears the typing row.
        if (userName != null && isAdded) {
            adapter.setTypingText(getString(R.string.message_typing, userName))
            val announcement = getString(R.string.message_typing, userName)
            announceForAccessibility(announcement)
        } else {
            adapter.setTypingText("")
        }
    }
    // endregion

    // region Companion
    companion object {
        /**
         * Just over the roughly two seconds a short toast stays up, so each tick re-shows it at
         * about the point it would disappear.
         */
        private const val COUNTDOWN_INTERVAL = 2050L
        private const val PICK_IMAGE_REQUEST = 1000
    }
    // endregion

    // region ToolBarMenuItem enum
    private enum class ToolbarMenuItem {
        /**
         * NONE leaves the options menu empty.
         */
        PROVIDER_BIO, PATIENT_SURVEY_SKIP, NONE
    }
    // endregion

    // region StreamViewContract overrides
    override fun getFirstVisibleItemPosition(): Int {
        // Relies on setUpRecyclerView having assigned layoutManager.
        return layoutManager.findFirstVisibleItemPosition()
    }

    override fun getViewEvents(): Observable<EventStreamViewEvent> {
        // Merges the fragment's own events (queue bar, location overlay, menu) with clicks from
        // list items into one stream. The adapter must already exist.
        return viewEventSubject.mergeWith(adapter.clickEvents)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick or capture reaches the presenter; a cancel is dropped. data can
        // be null, for example when the camera wrote straight to EXTRA_OUTPUT.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                eventStreamPresenter?.handleImageResult(data)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is limited to networks with internet capability. The registration made here
        // is what onDestroy removes.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkObserver)
    }

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        adapter.notifyItemRangeChanged(position, count, payload)
    }

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu to be called. Chat is marked visible for
     * this fragment's whole life.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        session.setChatVisible(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first, so items from the previous toolbarMenuItem state are not left
        // behind.
        menu.clear()
        when (toolbarMenuItem) {
            ToolbarMenuItem.PROVIDER_BIO -> {
                inflater.inflate(R.menu.fragment_event_stream, menu)
            }
            ToolbarMenuItem.PATIENT_SURVEY_SKIP -> {
                inflater.inflate(R.menu.fragment_event_stream_patient_survey, menu)
            }
            ToolbarMenuItem.NONE -> {
                // no-op
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_stream, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tells the session that no stream is requested any longer. This runs every time the view
        // is destroyed, including back-stack replacements, not only on final destruction.
        SdkSession.postMessageUpdate(SessionAction.SessionStreamRequest(null))
    }

    override fun onInserted(position: Int, count: Int) {
        // The position check runs before the insert is announced to the adapter.
        if (isScrolledToBottom()) {
            scrollToBottom()
        }
        adapter.notifyItemRangeInserted(position, count)
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        adapter.notifyItemMoved(fromPosition, toPosition)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.providerBioMenuItem) {
            // Only the provider bio item is turned into a view event here. Every item then passes
            // on to the superclass.
            viewEventSubject.onNext(ViewEvent.ProviderInfoClicked)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRemoved(position: Int, count: Int) {
        adapter.notifyItemRangeRemoved(position, count)
    }

    override fun onShowError(title: String, message: String) {
        // Uses the default dialog theme and a fixed "OK" button that just dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                "OK",
                { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                })
            .show()
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    override fun onVideoSessionReady() {
        // The presenter calls this once a video session exists. It begins the permission path that
        // ends in startVideoSessionActivity.
        checkAndRequestPermissions(PermissionType.VIDEO)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created only on the first view creation and reused afterwards. It is
        // given the fragment's own lifecycle, not the view lifecycle.
        if (eventStreamPresenter == null) {
            eventStreamPresenter = EventStreamPresenterImp(
                this,
                sharedPrefs = SdkCertSharedPrefs(requireContext()),
                imageHandler = ImageLoaderImpl(view.context),
                lifecycle = lifecycle)
        }
        setUpViews()
        // Runs after the views and subscriptions are ready.
        onStreamViewCreated()
    }

    override fun sendEvents(): Observable<String> {
        // The input bar's stream of sent texts. It needs a view, and the !! throws otherwise.
        return view?.findViewById<MessageInputBar>(R.id.message_input_bar)!!.sendEvents
    }

    override fun showExitEncounterQueueAlert(encounterId: String) {
        val alertDialogBuilder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogStyle)
        alertDialogBuilder.setTitle(getString(R.string.exit_tracker_modal_header_text))
        // Not cancelable, so the user must choose. End Session hides the keyboard and asks the
        // presenter to leave the queue; Stay In Queue just closes the dialog.
        alertDialogBuilder.setMessage(getString(R.string.exit_tracker_modal_body_text))
            .setCancelable(false)
            .setPositiveButton("End Session"){ _, _ ->
                hideKeyboard()
                eventStreamPresenter?.exitQueue(encounterId)
            }
            .setNegativeButton("Stay In Queue") { dialog, _ ->
                dialog.cancel()
            }
        val alert = alertDialogBuilder.create()
        alert.show()
    }

    override fun showSubscriberVerificationDialog() {
        hideKeyboard()
        // Hides the keyboard before showing the dialog through the parent fragment manager.
        SubscriberVerificationDialog.show(parentFragmentManager)
    }

    override fun typingEvents(): Observable<TextViewTextChangeEvent> {
        // Empty texts are dropped. debounce waits for a 200 ms pause, and throttleFirst then
        // passes at most one event per 3 seconds. With pauses at 1 s, 2 s and 5 s, events go out
        // near 1.2 s and 5.2 s, and 2.2 s falls inside the first window and is dropped.
        return view?.findViewById<MessageInputBar>(R.id.message_input_bar)!!.textChangeEvents
            .filter { event -> event.text().toString() != "" }
            .debounce(200L, TimeUnit.MILLISECONDS)
            .throttleFirst(3, TimeUnit.SECONDS)
    }

    override fun updateBackButton(showRedDot: Boolean) {
        // Does nothing when the host is not a cirrus activity or has no toolbar. Otherwise it
        // swaps the back icon for the variant with the notification dot, or back again.
        val sdkActivity = cirrusActivity()
        val toolbar = sdkActivity?.getToolbar()
        toolbar?.run {
            if (showRedDot) {
                setNavigationIcon(R.drawable.ic_back_notification)
            } else {
                setNavigationIcon(R.drawable.ic_back)
            }
        }
    }
    // endregion
}
