/*
 * A single object that forwards to this package's top-level and extension helpers, so callers,
 * including Java, can reach them as static-style calls. It holds no state, and most methods just
 * pass their arguments on. Several names lead to the same helper: disposeAll, clearDisposables and
 * dispose; hasText and isNotNullOrBlank; addDisposable for lists and addSubscription.
 */
package com.welnevan.androidsdk.coroutines

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.shared.data.ApiResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject
import org.joda.time.LocalDate
import retrofit2.Response

/** The helpers of this package in call form (`ViewUtils.show(view)` = `view.show()`). */
object ViewUtils {
    fun addDisposable(disposables: MutableList<Disposable>, disposable: Disposable?) = disposables.addDisposable(disposable)

    /**
     * A null disposable is skipped rather than added.
     */
    fun addDisposable(disposables: CompositeDisposable, disposable: Disposable?) {
        disposable?.let { disposables.add(it) }
    }

    fun addSubscription(disposables: MutableList<Disposable>, disposable: Disposable?) = disposables.addDisposable(disposable)

    fun disposeAll(disposables: MutableList<Disposable>) = disposables.disposeAll()

    fun clearDisposables(disposables: MutableList<Disposable>) = disposables.disposeAll()

    fun dispose(disposables: MutableList<Disposable>) = disposables.disposeAll()

    /**
     * Upstream work runs on the IO thread pool and items arrive on the main thread, so subscribers
     * may touch views.
     */
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Without the JvmName, this extension and the one-argument applySchedulers above would compile
     * to the same JVM method, applySchedulers(Observable), and clash.
     */
    @JvmName("applySchedulersTo")
    fun <T> Observable<T>.applySchedulers(): Observable<T> = applySchedulers(this)

    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

    fun <T> asObservable(subject: Subject<T>): Observable<T> = subject.asObservable()

    /**
     * The fully qualified name reaches the top-level retryIO; a bare call would resolve to this
     * member and recurse forever. parseDate, formatDate and logError below are qualified for the
     * same reason.
     */
    suspend fun <T : Any> retryIO(call: suspend () -> Response<T>): ApiResult<T> =
        com.welnevan.androidsdk.coroutines.retryIO(call)

    fun hasText(value: String?): Boolean = value.hasText()

    fun isNotNullOrBlank(value: String?): Boolean = value.hasText()

    fun show(view: View) = view.show()

    fun hide(view: View) = view.hide()

    fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

    fun parseDate(value: String?): LocalDate? = com.welnevan.androidsdk.coroutines.parseDate(value)

    fun formatDate(date: LocalDate?): String = com.welnevan.androidsdk.coroutines.formatDate(date)

    fun formatDate(month: Int, day: Int, year: Int): String = com.welnevan.androidsdk.coroutines.formatDate(month, day, year)

    fun logError(tag: String, throwable: Throwable, session: CirrusSession) =
        com.welnevan.androidsdk.coroutines.logError(tag, throwable, session)

    fun inject(fragment: Fragment) = fragment.inject()

    fun register(fragment: Fragment) = fragment.registerFragment()

    fun setupToolbar(fragment: Fragment, @StringRes titleRes: Int) = fragment.setToolbarTitle(titleRes)

    /**
     * Resolves the string resource first, because the fragment's showToast is called here with a
     * message string.
     */
    fun showToast(fragment: Fragment, @StringRes messageRes: Int) = fragment.showToast(fragment.getString(messageRes))

    fun showErrorMessage(activity: Activity, message: String) = activity.showErrorMessage(message)
}
