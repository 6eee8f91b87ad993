/*
 * Shows a patient survey as a swipeable ViewPager2 of question pages, one for each survey field
 * whose type is set, with linked tabs and a submit button that appears on the last page. Skip,
 * complete and answer actions are pushed into a PublishSubject exposed by getSubmissions.
 * getEvents merges the question pages' answer events with the presenter's answerSubmitted stream.
 * The presenter is built in onCreateView with this fragment as its view, and it drives the screen
 * through surveyProgressEvents, fieldsValid and the PatientSurveyView callbacks. Rx subscriptions
 * end in onDestroyView, and the coroutine job is cancelled in onDestroy.
 */
package com.welnevan.androidsdk.eventstream.view.patientsurvey

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.addDisposable
import com.welnevan.androidsdk.coroutines.applySchedulers
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.hideKeyboard
import com.welnevan.androidsdk.coroutines.makeGone
import com.welnevan.androidsdk.coroutines.makeVisible
import com.welnevan.androidsdk.coroutines.scrollToBottom
import com.welnevan.androidsdk.coroutines.setUpTransition
import com.welnevan.androidsdk.coroutines.showSnackbar
import com.welnevan.androidsdk.coroutines.showToast
import com.welnevan.androidsdk.coroutines.trackScreenView
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.SurveyQuestion
import com.welnevan.androidsdk.databinding.FragmentPatientSurveyBinding
import com.welnevan.androidsdk.eventstream.model.EventStreamToolbarViewModel
import com.welnevan.androidsdk.eventstream.model.patientsurvey.SurveyProgress
import com.welnevan.androidsdk.eventstream.model.patientsurvey.SurveySubmission
import com.welnevan.androidsdk.eventstream.presenter.DefaultEventStreamToolbar
import com.welnevan.androidsdk.eventstream.presenter.EventStreamToolbar
import com.welnevan.androidsdk.eventstream.presenter.patientsurvey.PatientSurveyPresenter
import com.welnevan.androidsdk.eventstream.presenter.patientsurvey.PatientSurveyPresenterImpl
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.shared.certpinning.SdkCertSharedPrefs
import com.welnevan.androidsdk.widgets.BaseFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

internal class PatientSurveyFragment internal constructor() :
    BaseFragment(),
    PatientSurveyView {

    companion object {

        fun newInstance(): PatientSurveyFragment {
            return PatientSurveyFragment()
        }
    }

    private val job = Job()

    /**
     * Coroutines started by toNextPage and showDoneButton resume on the main thread and are
     * cancelled together when job is cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    private var binding: FragmentPatientSurveyBinding? = null
    private var adapter: PatientSurveyAdapter? = null
    private var pager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private var submitButton: CircularProgressButton? = null
    private var skipLink: TextView? = null
    private var scrollView: NestedScrollView? = null
    private var presenter: PatientSurveyPresenter? = null
    private var dialog: AlertDialog? = null
    /**
     * Filled by subscribe and disposed in onDestroyView, so each created view holds its own pair
     * of presenter subscriptions.
     */
    private val subscriptions: ArrayList<Disposable> = ArrayList()
    private val toolbarPresenter: EventStreamToolbar = DefaultEventStreamToolbar
    /**
     * Read once when the fragment is constructed; fields, footer and the post-survey navigation
     * all come from this value, and a null stream leaves the pager with no pages.
     */
    private val stream: Stream? = SdkSession.stream
    /**
     * A PublishSubject does not replay, so events emitted before anything subscribes to
     * getSubmissions are lost.
     */
    private val submissionSubject = PublishSubject.create<SurveySubmission>()
    /**
     * Rebuilt by buildFragments; also feeds getQuestions, getEvents and the question count shown
     * in the skip dialog.
     */
    private var questionFrags = ArrayList<Fragment>()

    private fun setUpViewPager() {
        val fragments = buildFragments()
        val adapter = PatientSurveyAdapter(fragments, childFragmentManager, lifecycle)
        this.adapter = adapter

        tabLayout = binding?.tabLayout
        pager = binding?.viewPager.apply {
            this?.adapter = adapter
        }

        // Null when the stream, its survey or its field list is missing; this counts all fields,
        // including any with a null type that get no page.
        val fieldCount = stream?.patientSurvey?.fields?.size

        // Short surveys keep every question page alive.
        if (fieldCount != null && fieldCount in 1..9) {
            // For example, 4 fields set the limit to 4 so every page stays created; 0 fields or 10
            // or more leave the pager's default limit.
            pager?.offscreenPageLimit = fieldCount
        }

        // The non-null assertions require binding to be inflated before this runs; the mediator
        // calls the strategy once for each adapter item to build its tab.
        TabLayoutMediator(tabLayout!!, pager!!, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            selectPageForTab(tab, position)
        }).attach()

        pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // For example, with 5 pages, selecting index 4 reveals the submit button; nothing
                // here hides it again when paging back.
                if (position == this@PatientSurveyFragment.adapter!!.itemCount - 1) {
                    showDoneButton(true)
                }
            }
        })
    }

    private fun selectPageForTab(tab: TabLayout.Tab, position: Int) {
        pager?.setCurrentItem(tab.position, true)
    }

    /**
     * Maps each field to a question fragment by its type; a field with a null type gets no page,
     * so [BINARY, null, USER_INPUT] yields 2 pages. The list is cleared first so repeat calls do
     * not duplicate pages, and the returned list is the questionFrags field itself.
     */
    private fun buildFragments(): List<Fragment> {
        questionFrags.clear()
        stream?.patientSurvey?.fields?.let { questions ->
            questions.forEach { question ->
                when (question.type) {
                    SurveyQuestion.Type.BINARY -> {
                        questionFrags.add(
                            BinaryQuestionFragment.newInstance(
                                question
                            )
                        )
                    }

                    SurveyQuestion.Type.STAR_RATING -> {
                        questionFrags.add(
                            StarRatingQuestionFragment.newInstance(
                                question
                            )
                        )
                    }

                    SurveyQuestion.Type.ANSWER_SELECT -> {
                        questionFrags.add(
                            AnswerSelectQuestionFragment.newInstance(
                                question
                            )
                        )
                    }

                    SurveyQuestion.Type.USER_INPUT -> {
                        questionFrags.add(
                            UserInputQuestionFragment.newInstance(
                                question
                            )
                        )
                    }

                    null -> Unit
                }
            }
        }

        return questionFrags
    }

    /**
     * The submit button is hidden and given a not-ready click handler before the pager is built,
     * so it cannot submit until fieldsValid reports true.
     */
    private fun initViews() {
        scrollView = binding?.scrollView

        submitButton = binding?.submitButton.apply { this?.makeGone() }
        skipLink = binding?.skipLink?.also { link ->
            link.setOnClickListener { view ->
                onSkipClicked(view)
            }
        }
        bindSubmitButton(false)

        setUpViewPager()
    }

    private fun onSkipClicked(view: View) {
        submissionSubject.onNext(
            SurveySubmission.SkipEvent
        )
        view.isFocusableInTouchMode = true
    }

    /**
     * formCompleted is the readiness value captured when bindSubmitButton last ran, not a value
     * re-checked at click time.
     */
    private fun onSubmitClicked(formCompleted: Boolean, view: View) {
        if (formCompleted) {
            setSubmitProgress(inProgress = true)
            submissionSubject.onNext(
                SurveySubmission.CompleteMobileEvent
            )
            view.isFocusableInTouchMode = true
        } else {
            val toastString = "Please fill out the required information"
            showToast(toastString)
            view.showSnackbar(toastString)
        }
    }

    private fun onSkipConfirmed(di: DialogInterface, i: Int) {
        presenter?.onSurveySkipped()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSkipCancelled(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * The dialog is built once and reused; the isShowing check keeps repeated errors from showing
     * it on top of itself.
     */
    private fun showErrorDialog() {
        if (dialog == null) {
            dialog = AlertDialog.Builder(requireContext(), R.style.SdkAlertDialog)
                .setTitle(R.string.patient_survey_error_title)
                .setMessage(R.string.patient_survey_error_message)
                .setPositiveButton("Ok") { di: DialogInterface, i: Int -> dismissErrorDialog(di, i) }
                .create()
        }

        if (dialog?.isShowing == false) {
            dialog?.show()
        }
    }

    private fun dismissErrorDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * Does nothing when the survey is null. Otherwise this fragment is removed in its own
     * transaction, which is not added to the back stack, and the post-survey screen is then added
     * to R.id.container in a second transaction that is.
     */
    private fun navigateToPostSurvey() {

        stream?.patientSurvey?.let { survey ->
            val transaction = parentFragmentManager.beginTransaction()
            transaction.remove(this).commit()

            val nextFragment = PostSurveyFragment.newInstance(
                survey
            )
            hideKeyboard()
            nextFragment.setUpTransition()

            parentFragmentManager.beginTransaction()
                .add(R.id.container, nextFragment, "Post_Survey")
                .addToBackStack(null)
                .commit()
        }
    }

    private fun emitAnswers(answer: Map<*, *>) {
        submissionSubject.onNext(SurveySubmission.SubmitAnswerEvent(answer))
    }

    /**
     * Turns presenter progress events into UI actions: reveal the button, forward the answers into
     * the submissions stream, or show the error dialog.
     */
    private fun handleEvent(event: SurveyProgress) {
        when (event) {
            is SurveyProgress.ShowDoneButtonImmediate -> {
                showDoneButton(true)
            }

            is SurveyProgress.SubmitAnswerAndMoveToNextPage -> {
                emitAnswers(event.answers)
            }

            is SurveyProgress.AnswerSubmissionError -> {
                showErrorDialog()
            }
        }
    }

    private fun onReadyChanged(ready: Boolean) {
        bindSubmitButton(ready)
    }

    /**
     * Both streams come from the presenter, so this must run after the presenter is created in
     * onCreateView; fieldsValid re-binds the submit handler on each emission.
     */
    private fun subscribe() {
        subscriptions.addDisposable(
            presenter?.surveyProgressEvents?.subscribe(Consumer { event -> handleEvent(event) })
        )

        subscriptions.addDisposable(
            presenter?.fieldsValid?.subscribe(
                Consumer { isReady -> onReadyChanged(isReady) })
        )
    }

    override fun onSurveyCompleted() {
        Timber.d("Patient survey mobile completed success")

        navigateToPostSurvey()
    }

    override fun closeSurvey() {
        Timber.d("Patient survey skipped success")

        activity?.onBackPressed()
    }

    override fun onAnswersSubmitted() {
        Timber.d("Patient survey answer submission success")
    }

    /**
     * Waits 250 ms, then moves forward one page unless the pager is already on the last one. For
     * example, with 3 pages at index 2, nextIndex 3 is past lastIndex 2 and the pager stays put;
     * with no adapter, lastIndex is 0.
     */
    override fun toNextPage() {
        launch {
            // The pager is captured before the delay, so a later change to the pager field does
            // not affect this move.
            val pager = this@PatientSurveyFragment.pager ?: return@launch

            delay(250L)

            val nextIndex = pager.currentItem + 1
            val lastIndex = adapter?.itemCount?.dec() ?: 0

            if (nextIndex <= lastIndex) {
                pager.currentItem = nextIndex
            }
        }
    }

    override fun onSubmitError() {
        Timber.d("Patient survey submission error!")

        // Re-enables the button and stops its progress animation, so the user can try again after
        // dismissing the error.
        setSubmitProgress(inProgress = false)
        showErrorDialog()
    }

    /**
     * Replaces the click listener on each call, so the latest readiness flag decides whether a tap
     * submits or shows the reminder.
     */
    fun bindSubmitButton(formCompleted: Boolean) {
        submitButton?.setOnClickListener { view ->
            onSubmitClicked(formCompleted, view)
        }
    }

    override fun showSkipDialog() {
        Timber.d("Patient survey skipped success")

        val builder = AlertDialog.Builder(requireContext(), R.style.SdkAlertDialog)

        // The count is the number of question pages that were built, which can be lower than the
        // number of survey fields.
        val message = getString(
            R.string.patient_survey_skip_alert_message,
            questionFrags.size.toString()
        )

        builder.setTitle(R.string.patient_survey_skip_alert_title)
            .setMessage(message)
            .setPositiveButton(R.string.skip) { di: DialogInterface, i: Int ->
                onSkipConfirmed(di, i)
            }
            .setNegativeButton(R.string.cancel) { di: DialogInterface, i: Int ->
                onSkipCancelled(di, i)
            }
            .show()
    }

    /**
     * The button stays disabled while its progress animation runs; passing false re-enables it and
     * reverts the animation.
     */
    fun setSubmitProgress(inProgress: Boolean) {
        submitButton?.isEnabled = !inProgress
        if (inProgress) {
            submitButton?.startAnimation()
        } else {
            submitButton?.revertAnimation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding must exist before initViews reads its views, and the presenter must exist
        // before subscribe reads its streams, which is why the steps run in this order.
        binding = FragmentPatientSurveyBinding.inflate(inflater, container, false)
        binding?.noteWithStreamLink?.text = stream?.patientSurvey?.footer

        val certPrefs = SdkCertSharedPrefs(requireContext())
        // The presenter gets the view lifecycle, not the fragment lifecycle, so it is tied to this
        // view's lifetime.
        presenter = PatientSurveyPresenterImpl(this, viewLifecycleOwner.lifecycle, sharedPrefs = certPrefs)
        initViews()
        subscribe()
        return binding?.root
    }

    override fun onDestroy() {
        super.onDestroy()

        job.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Disposing here ends the presenter subscriptions with the view, while the coroutine job
        // lives on until onDestroy.
        subscriptions.disposeAll()
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar skip action pushes the same SkipEvent as the skip link.
        if (item.itemId == R.id.action_skip) {
            submissionSubject.onNext(
                SurveySubmission.SkipEvent
            )
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        trackScreenView()

        binding?.root?.announceForAccessibility(getString(R.string.patient_survey_accessibility_announcement))
    }

    /**
     * Runs after onViewCreated has cleared the menu item, so the skip action added here is the one
     * left visible while started; onStop resets the toolbar.
     */
    override fun onStart() {
        super.onStart()

        val title = getString(R.string.patient_survey_toolbar_title)

        toolbarPresenter.updateToolbar(
            EventStreamToolbarViewModel.Title(title)
        )
        toolbarPresenter.updateToolbar(
            EventStreamToolbarViewModel.ShowPatientSurveySkip
        )
        toolbarPresenter.setToolbarVisible(true)
    }

    override fun onStop() {
        super.onStop()

        toolbarPresenter.updateToolbar(
            EventStreamToolbarViewModel.Reset
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbarPresenter.updateToolbar(
            EventStreamToolbarViewModel.ClearMenuItem
        )
    }

    fun getQuestions(): List<SurveyQuestionView> {
        return asQuestionViews(questionFrags)
    }

    override fun getSubmissions(): Observable<SurveySubmission> {
        return submissionSubject.applySchedulers()
    }

    /**
     * Built from the question pages that exist when this is called; without a presenter only the
     * question answer events are merged.
     */
    override fun getEvents(): Observable<Any> {
        return getQuestions()
            .map { it.answerEvents() }
            .let { Observable.merge(it) }
            .mergeWith(presenter?.answerSubmitted ?: Observable.empty())
            .applySchedulers()
    }

    /**
     * Showing waits 300 ms and then scrolls to the bottom so the revealed button is in view;
     * hiding happens at once.
     */
    override fun showDoneButton(show: Boolean) {
        if (show) {
            launch {
                delay(300)

                submitButton?.makeVisible()

                val view = scrollView
                if (view != null) {
                    view.scrollToBottom()
                }
            }
        } else {
            submitButton?.makeGone()
        }
    }
}
