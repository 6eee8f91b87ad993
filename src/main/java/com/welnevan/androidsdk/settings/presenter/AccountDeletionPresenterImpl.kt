/*
 * Drives the account deletion screen: a delete press shows loading and starts a coroutine on the
 * main dispatcher that asks the interactor to delete the patient profile, then either logs the
 * user out or shows an error and clears loading. The presenter and its interactor are both added
 * as lifecycle observers at construction. ON_DESTROY drops the view and lifecycle references and
 * cancels the job that every launched coroutine belongs to.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.network.SuspendApi
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.view.AccountDeletionView
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.ApiResult
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

class AccountDeletionPresenterImpl(
        private var view: AccountDeletionView? = null,
        private var lifecycle: Lifecycle? = null,
        interactor: SuspendApi? = null,
        private var sharedPrefs: CertPinCallback? = null,
        session: CirrusSession = SdkSession)
    : ScopedPresenter {

    /**
     * A getter, so job is read at each access; coroutines run on the main thread, so the view
     * calls after the network result need no thread switch.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val job = Job()

    /**
     * Inside the lazy block the name refers to the constructor argument, so an injected interactor
     * wins and the network-backed one is built only when none was passed.
     */
    private val interactor: SuspendApi by lazy {
        interactor
                ?: WelneVanCoroutineServiceInteractor(service = ApiClient.createService(certPinCallback = sharedPrefs))
    }

    init {
        lifecycle?.addObserver(this)
        // Reading this.interactor here forces the lazy value, so the interactor exists as soon as
        // the presenter is constructed.
        lifecycle?.addObserver(this.interactor)
    }

    override fun onDeleteButtonPressed() {
        view?.setLoading(true)
        launch {
            deletePatientProfile()
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> onStart()
            Lifecycle.Event.ON_DESTROY -> onDestroy()
            else -> {}
        }
    }

    fun onStart() {
        // Nothing to prepare when the screen starts
    }

    fun onDestroy() {

        lifecycle = null
        view = null

        // Running deletions stop at their next suspension point, and later launch calls start
        // already cancelled, so a press after destroy only reaches setLoading on a null view.
        job.cancel()
    }

    suspend fun deletePatientProfile() {
        when (val result = interactor.deletePatientProfile()) {
            is ApiResult.Success -> {
                Timber.d("Successfully deleted patient's account")
                // Loading is left on for success; only the error branch turns it off.
                view?.logOutUser()
            }
            is ApiResult.Error -> {
                Timber.e("There was an issue deleting the patient's account: ${result.throwable}")
                view?.showErrorAlert(result.throwable.localizedMessage)
                view?.setLoading(false)
            }
        }
    }
}
