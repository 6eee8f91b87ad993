package com.welnevan.androidsdk.coroutines

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject

/** Keeps [disposable] (when not null) so that a later [disposeAll] ends it. */
fun MutableList<Disposable>.addDisposable(disposable: Disposable?) {
    disposable?.let { add(it) }
}

@JvmName("addDisposableTo")
fun addDisposable(disposables: MutableList<Disposable>, disposable: Disposable?) = disposables.addDisposable(disposable)

/** Disposes every kept disposable and forgets them. */
fun MutableList<Disposable>.disposeAll() {
    forEach { it.dispose() }
    clear()
}

@JvmName("disposeAllOf")
fun disposeAll(disposables: MutableList<Disposable>) = disposables.disposeAll()

fun clearDisposables(disposables: MutableList<Disposable>) = disposables.disposeAll()

/** Runs the work on the IO scheduler and delivers on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.wrapObservable(): Observable<T> = applySchedulers()

fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T> observeOnMainThread(observable: Observable<T>): Observable<T> = observable.observeOnMain()

/** The subject as a read-only stream (callers cannot push into it). */
fun <T> Subject<T>.asObservable(): Observable<T> = hide()
