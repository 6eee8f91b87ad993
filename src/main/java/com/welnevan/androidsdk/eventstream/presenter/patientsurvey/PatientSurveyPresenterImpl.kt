/*
 * Drives a patient survey screen by listening to the view's submission events, turning them into
 * save requests run on coroutines through the interactor, and reporting each outcome back to the
 * view. Lifecycle callbacks bracket this work: ON_START rebinds the submission subscription, and
 * ON_DESTROY cancels the shared job and disposes subscriptions. Each successful save re-checks the
 * required fields of the returned stream and pushes the result to fieldsValid. A successful answer
 * save also pushes a done-button signal to answerSubmitted. Progress events are derived separately
 * from the view's raw event stream.
 */
package com.welnevan.androidsdk.eventstream.presenter.patientsurvey

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.SurveyQuestion
import com.welnevan.androidsdk.eventstream.model.patientsurvey.PatientSurveyEvent
import com.welnevan.androidsdk.eventstream.model.patientsurvey.SurveyProgress
import com.welnevan.androidsdk.eventstream.model.patientsurvey.SurveySubmission
import com.welnevan.androidsdk.eventstream.view.patientsurvey.PatientSurveyView
import com.welnevan.androidsdk.eventstream.view.patientsurvey.SurveyQuestionView
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.network.SuspendApi
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.ApiResult
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

internal class PatientSurveyPresenterImpl(
    private val mvpView: PatientSurveyView,
    viewLifecycle: Lifecycle? = null,
    interactor: SuspendApi? = null,
    private var sharedPrefs: CertPinCallback? = null,
    session: CirrusSession = SdkSession
) : PatientSurveyPresenter {
  override val coroutineContext: CoroutineContext
    get() = dispatchContext
  private var lifecycle: Lifecycle? = viewLifecycle

  private val job: CompletableJob = Job()
  /**
   * Coroutines launched here run on the main dispatcher under job, so cancelling job in destroy
   * stops pending saves and any later launches.
   */
  private val dispatchContext: CoroutineContext = Dispatchers.Main + job
  private val subscriptions: ArrayList<Disposable> = ArrayList()
  private val streamId: String = session.secret.orEmpty()
  // Falls back to a service interactor built with the pinning callback
  private val interactor by lazy {
    interactor
        ?: WelneVanCoroutineServiceInteractor(service = ApiClient.createService(certPinCallback = sharedPrefs))
  }

  override val answerSubmitted: PublishSubject<Any> = PublishSubject.create()
  override val fieldsValid: PublishSubject<Boolean> = PublishSubject.create()

  init {
    viewLifecycle?.addObserver(this)
    // Reading this.interactor here forces the lazy value to be built at construction time whenever
    // a lifecycle was supplied.
    lifecycle?.addObserver(this.interactor)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun start() {
    // Disposing the old subscriptions first keeps a repeated ON_START from subscribing to
    // submissions twice.
    subscriptions.forEach { it.dispose() }
    subscriptions.clear()
    subscriptions.add(mvpView.getSubmissions().subscribe { handleSurveyEvent(it) })
  }

  /**
   * Each read builds a new chain over the view's events. SHOW_DONE_BUTTON is tested before the Map
   * check, and any other value becomes AnswerSubmissionError.
   */
  override val surveyProgressEvents: Observable<SurveyProgress>
    get() = mvpView.getEvents().flatMap { event ->
      when {
        event.shouldShowDoneButtonImmediate() -> Observable.just(SurveyProgress.ShowDoneButtonImmediate)
        event.submitAnswer() -> {
          val answer = event as Map<*, *>
          Observable.just(SurveyProgress.SubmitAnswerAndMoveToNextPage(answer))
        }
        else -> Observable.just(SurveyProgress.AnswerSubmissionError)
      }
    }

  private fun Any.shouldShowDoneButtonImmediate(): Boolean {
    return this == SurveyQuestionView.SHOW_DONE_BUTTON
  }

  private fun Any.submitAnswer(): Boolean {
    return this is Map<*, *>
  }

  // Publishes whether every required question of the survey has a value
  private fun checkRequiredFields(stream: Stream) {
    val fields = stream.patientSurvey?.fields
    // A null field list yields false, while an empty list yields true because all() holds on no
    // elements.
    val isValid = fields?.all { isQuestionValid(it) } ?: false
    fieldsValid.onNext(isValid)
  }

  private fun isQuestionValid(question: SurveyQuestion?): Boolean {
    val hasResponse: Boolean = question?.value != null
    val isRequired: Boolean = question?.required ?: false
    // Examples: a required question with a null value gives false, and a required question with a
    // value gives true. A question that is not required, or a null question, gives true.
    return isRequired && hasResponse || !isRequired
  }

  private fun handleSurveyEvent(event: PatientSurveyEvent) {
    when (event) {
      is SurveySubmission.CompleteMobileEvent -> launch { sendSurveyMobileCompleted(streamId) }
      is SurveySubmission.SubmitAnswerEvent -> launch { sendSurveyAnswer(event.answer, streamId) }
      is SurveySubmission.SkipEvent -> mvpView.showSkipDialog()
    }
  }

  override fun onSurveySkipped() {
    launch { sendSurveySkipped(streamId) }
  }

  suspend fun sendSurveySkipped(streamId: String) {
    val body = mapOf("is_skipped" to true)
    val result = sendSurveyRequest(body, streamId)
    if (result) {
      mvpView.closeSurvey()
    } else {
      mvpView.onSubmitError()
    }
  }

  suspend fun sendSurveyAnswer(answer: Map<*, *>, streamId: String) {
    // The view advances before the save finishes, so a failed request reports onSubmitError after
    // the page has already changed.
    mvpView.toNextPage()
    val result = sendSurveyRequest(answer, streamId)
    if (result) {
      mvpView.onAnswersSubmitted()
      answerSubmitted.onNext(SurveyQuestionView.SHOW_DONE_BUTTON)
    } else {
      mvpView.onSubmitError()
    }
  }

  suspend fun sendSurveyMobileCompleted(streamId: String) {
    val body = mapOf("is_completed_mobile" to true)
    val result = sendSurveyRequest(body, streamId)
    // The done button is hidden whatever the result.
    mvpView.showDoneButton(false)
    if (result) {
      mvpView.onSurveyCompleted()
    } else {
      mvpView.onSubmitError()
    }
  }

  suspend fun sendSurveyRequest(json: Map<*, *>, streamId: String): Boolean {
    return when (val response = interactor.saveSurvey(json, streamId)) {
      is ApiResult.Success -> {
        Timber.d("Patient survey update success")
        // Every successful save refreshes fieldsValid from the stream the server returned.
        checkRequiredFields(response.data)
        true
      }
      is ApiResult.Error -> {
        Timber.d("Patient survey update error: ${response.throwable}")
        false
      }
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  fun destroy() {
    // Once the job is cancelled, coroutines launched from this scope are cancelled immediately, so
    // later calls cannot start requests.
    job.cancel()
    subscriptions.forEach { it.dispose() }
    subscriptions.clear()
    lifecycle = null
  }
}
