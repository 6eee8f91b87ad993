package com.welnevan.android.auth.presenter

import com.welnevan.android.auth.model.PinEnteredEvent
import com.welnevan.android.auth.model.PinEntryResult
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.auth.view.PinEntryContract
import com.welnevan.android.session.SessionManager
import com.welnevan.android.session.model.Action
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

private const val PIN_LENGTH = 4
private const val MAX_ATTEMPTS = 5

/**
 * Checks each passcode entry: with a stored passcode a whole entry unlocks the session (five
 * wrong ones end it); without one, the first entry is confirmed by a second and then stored.
 */
class PasscodePresenterImp(
    private val view: PinEntryContract,
    private val session: SessionManager = AppSession
) : PasscodePresenter {
    private val results = PublishSubject.create<PinEntryResult>()
    private var subscription: Disposable? = null
    private var firstEntry: String? = null
    private var failedAttempts = 0

    override val pinResults: Observable<PinEntryResult> = results

    /**
     * The view's stream is read here, not in the constructor: the view inflates its field after
     * creating this presenter.
     */
    override fun resume() {
        subscription?.dispose()
        firstEntry = null
        subscription = view.pinEnteredStream.subscribe(::onPinEntered)
    }

    private fun onPinEntered(event: PinEnteredEvent) {
        val pin = event.text
        results.onNext(
            when {
                pin.any { !it.isDigit() } -> PinEntryResult.Error.InvalidCharacters
                pin.length < PIN_LENGTH -> PinEntryResult.Progress(pin.length)
                session.isRooted() -> PinEntryResult.Error.RootedDevice
                session.hasPasscode() -> unlock(pin)
                else -> create(pin)
            }
        )
    }

    private fun unlock(pin: String): PinEntryResult {
        if (session.verifyPasscode(pin).blockingFirst(false)) {
            failedAttempts = 0
            return PinEntryResult.Verified(pin.length)
        }
        if (++failedAttempts < MAX_ATTEMPTS) return PinEntryResult.Error.IncorrectPin
        Timber.d("Too many failed passcode attempts: ending the session")
        failedAttempts = 0
        session.publishSessionEvent(Action.ClearSession)
        return PinEntryResult.Error.TooManyAttempts
    }

    private fun create(pin: String): PinEntryResult {
        val first = firstEntry ?: run {
            firstEntry = pin
            return PinEntryResult.Confirm()
        }
        firstEntry = null
        if (first != pin) return PinEntryResult.Error.PinMismatch
        return try {
            if (session.setPasscode(pin).blockingFirst(false)) PinEntryResult.Verified(pin.length)
            else PinEntryResult.Error.EncryptionError
        } catch (e: Exception) {
            Timber.e(e, "Could not store the passcode")
            PinEntryResult.Error.EncryptionError
        }
    }
}
