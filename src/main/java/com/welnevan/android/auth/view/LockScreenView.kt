/*
 * A lock view in which the user creates a passcode, confirms it or enters an existing one, all
 * typed into a single EditText. Text changes reach the presenter as pinEnteredStream; the
 * presenter answers on pinResults, which onPinResult routes to verification, the confirm step or
 * error handling before updating the filled-dot count. A three-page pager holds the create/enter
 * page, the confirm page and an info page that is shown once four digits are in. show configures
 * the mode, subscribes to results and then resumes the presenter; a verified PIN disposes that
 * subscription and sets the session state to PinVerified.
 */
package com.welnevan.android.auth.view

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter

import com.welnevan.android.R as ModuleR
import com.welnevan.android.auth.model.PinEnteredEvent
import com.welnevan.android.auth.model.PinEntryResult
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.auth.presenter.PasscodePresenter
import com.welnevan.android.auth.presenter.PasscodePresenterImp
import com.welnevan.android.auth.view.widgets.PasscodeViewPager
import com.welnevan.android.listener.LogoutListener
import com.welnevan.android.session.model.State
import com.welnevan.android.util.KeyboardUtils
import com.welnevan.androidsdk.coroutines.SnackbarUtils
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.vahealthchat.R

import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import timber.log.Timber

import java.util.ArrayList

class LockScreenView(context: Context, attrs: AttributeSet?)
    : ConstraintLayout(context, attrs), PinEntryContract {
    var logoutListener: LogoutListener? = null

    /**
     * These two views become pages 0 and 1, and the adapter reads them in its init, so they must
     * be declared before pagerAdapter.
     */
    private val createPinView = PinEntryView(context)
    private val confirmPinView = PinEntryView(context)

    /**
     * The presenter gets this view as its PinEntryContract; its answers come back only through
     * pinResults.
     */
    private val presenter: PasscodePresenter = PasscodePresenterImp(view = this)

    private val subscriptions = ArrayList<Disposable>()

    private val pagerAdapter = PasscodePagerAdapter()

    private val appSession = AppSession

    /**
     * Each read looks up the field and builds a new stream; every change yields the whole current
     * text, not a single digit.
     */
    override val pinEnteredStream: Observable<PinEnteredEvent>
        get() = RxTextView.textChangeEvents(findViewById<EditText>(ModuleR.id.pinEntryEditText))
            .map { event -> PinEnteredEvent(event.text().toString()) }

    /**
     * Runs after all the property initialisers above, so the adapter and both pin views already
     * exist when setupViews attaches them.
     */
    init {
        inflateLayout(context)
    }

    /**
     * The rooted dialog cannot be cancelled, so its one button is the only way to close it, and it
     * only hides the keyboard.
     */
    private fun onRootedDialogConfirmed(dialog: DialogInterface, which: Int) {
        hideKeyboard()
    }

    private fun showDoctorAlert() {
        AlertDialog.Builder(context)
            .setMessage(R.string.signin_doctor_alert)
            .setNeutralButton(R.string.signin_docter_alert_button) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Each known error shows a toast or a dialog. InvalidCharacters and PinMismatch also put the
     * create header back so entry starts over, while TooManyAttempts hides the keyboard and leaves
     * the pager where it is.
     */
    private fun handlePinError(reason: PinEntryResult.Error) {
        if (reason == PinEntryResult.Error.InvalidCharacters) {
            Toast
                .makeText(context, R.string.lock_screen_invalid_pincode_chars, Toast.LENGTH_SHORT)
                .show()

            createPinView.setHeader(
                R.string.lock_screen_create,
                R.string.lock_screen_accessibility_enter
            )
            resetPinEntry()
        } else if (reason == PinEntryResult.Error.TooManyAttempts) {
            Toast
                .makeText(context, R.string.lock_screen_too_many_failed_attempts, Toast.LENGTH_SHORT)
                .show()

            hideKeyboard()
        } else if (reason == PinEntryResult.Error.IncorrectPin) {
            Toast
                .makeText(context, R.string.lock_screen_incorrect_pin_code, Toast.LENGTH_SHORT)
                .show()

            resetPinEntry()
        } else if (reason == PinEntryResult.Error.EncryptionError) {
            Toast
                .makeText(context, R.string.lock_screen_error_encryption, Toast.LENGTH_SHORT)
                .show()
            resetPinEntry()
        } else if (reason == PinEntryResult.Error.PinMismatch) {
            Toast
                .makeText(context, R.string.lock_screen_passcodes_did_not_match, Toast.LENGTH_SHORT)
                .show()

            createPinView.setHeader(
                R.string.lock_screen_create,
                R.string.lock_screen_accessibility_enter
            )
            resetPinEntry()
        } else if (reason == PinEntryResult.Error.DoctorAlert) {
            showDoctorAlert()
        } else if (reason == PinEntryResult.Error.RootedDevice) {
            showRootedDialog()
        } else {
            Timber.d("Unhandled pin code error: $reason")
        }

        // The field is cleared after every error, including unhandled ones, except RootedDevice.
        if (reason != PinEntryResult.Error.RootedDevice) {
            findViewById<EditText>(ModuleR.id.pinEntryEditText)
                .setText("")
        }
    }

    private fun inflateLayout(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating into this view must come before setupViews, because every findViewById there
        // depends on the inflated layout.
        inflater.inflate(R.layout.widget_lock_screen, this)

        setupViews()
    }

    private fun hideKeyboard() {
        (context as? Activity)?.let { activity -> KeyboardUtils.hideKeyboard(activity) }
    }

    /**
     * Returns to page 0 with animation and empties the dots on both pin pages.
     */
    private fun resetPinEntry() {
        findViewById<PasscodeViewPager>(ModuleR.id.passcodeViewPager).setCurrentItem(0, true)
        setPinFieldBackgrounds(0)
    }

    /**
     * Page 0's header also changes to confirm. The field is emptied so the second entry counts
     * from zero, then page 1 slides in and the step is announced for accessibility.
     */
    private fun showConfirmPinStep() {
        createPinView.setHeader(
            R.string.lock_screen_confirm,
            R.string.lock_screen_accessibility_confirm
        )
        findViewById<EditText>(ModuleR.id.pinEntryEditText).setText("")
        findViewById<PasscodeViewPager>(ModuleR.id.passcodeViewPager).setCurrentItem(1, true)

        SnackbarUtils.announce(createPinView, R.string.lock_screen_accessibility_confirm)
    }

    private fun setupViews() {
        setupLogoutButton()

        // With no IME action, the keyboard shows no done or next button that could submit the PIN.
        findViewById<EditText>(ModuleR.id.pinEntryEditText)
            .setImeOptions(EditorInfo.IME_ACTION_NONE)

        findViewById<EditText>(ModuleR.id.pinEntryEditText).requestFocus()

        findViewById<ConstraintLayout>(ModuleR.id.lockScreenContainer)
            .setOnClickListener(::onContainerClick)

        // The confirm page only ever serves the second entry, so its header is fixed here and its
        // hint hidden.
        confirmPinView.setHeader(
            headerTextResId = R.string.lock_screen_confirm,
            accessibilityTextResId = R.string.lock_screen_accessibility_confirm
        )
        confirmPinView.setHintVisible(false)

        findViewById<PasscodeViewPager>(ModuleR.id.passcodeViewPager)
            .setAdapter(pagerAdapter)

        // With only three pages, a limit of 3 keeps every page attached, so the adapter never has
        // to remove and re-add its views.
        findViewById<PasscodeViewPager>(ModuleR.id.passcodeViewPager)
            .offscreenPageLimit = 3
    }

    private fun onContainerClick(view: View) {
        scheduleShowKeyboard()
    }

    private fun setupLogoutButton() {
        findViewById<Button>(ModuleR.id.logoutButton)
            .setOnClickListener(::onLogoutClick)
    }

    private fun onLogoutClick(view: View) {
        logoutListener?.onLogout()
    }

    /**
     * With a stored passcode the header says "enter" and the hint is hidden, otherwise it says "create".
     * Both paths clear the field and jump to page 0 without animation.
     */
    private fun configurePinMode() {
        if (appSession.hasPasscode()) {
            createPinView.setHeader(R.string.lock_screen_enter, R.string.lock_screen_accessibility_enter)
            createPinView.setHintVisible(false)
            findViewById<EditText>(ModuleR.id.pinEntryEditText).setText("")
            findViewById<PasscodeViewPager>(ModuleR.id.passcodeViewPager).setCurrentItem(0)
        } else {
            createPinView.setHeader(R.string.lock_screen_create, R.string.lock_screen_accessibility_create)
            findViewById<EditText>(ModuleR.id.pinEntryEditText).setText("")
            findViewById<PasscodeViewPager>(ModuleR.id.passcodeViewPager).setCurrentItem(0)
        }
    }

    private fun scheduleShowKeyboard() {
        // The keyboard request runs 250 ms later on this view's message queue, so in show the
        // focus request that follows has already happened when it fires.
        this.postDelayed({ showKeyboard() }, 250)
    }

    private fun showKeyboard() {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(findViewById<EditText>(ModuleR.id.pinEntryEditText), 0)
    }

    private fun subscribePinResults() {
        // Disposing first means calling show several times leaves exactly one live subscription.
        disposeAll(subscriptions)

        subscriptions += presenter.pinResults
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onPinResult)
    }

    /**
     * Progress is applied after every result, errors included. A progress of 4 moves the pager to
     * the info page; 0 empties the dots.
     */
    private fun onPinResult(result: PinEntryResult) {
        when (result) {
            is PinEntryResult.Verified -> onPinVerified()
            is PinEntryResult.Confirm -> showConfirmPinStep()
            is PinEntryResult.Error -> handlePinError(result)
            else -> Timber.d("Unhandled pin entry result: $result")
        }

        setPinProgress(result.progress)
    }

    /**
     * Dropping the subscription stops any further results from being handled until show subscribes
     * again.
     */
    private fun onPinVerified() {
        disposeAll(subscriptions)

        appSession.setState(State.PinVerified)

        findViewById<EditText>(ModuleR.id.pinEntryEditText).setText("")
    }

    private fun setPinFieldBackgrounds(filledCount: Int) {
        createPinView.setFilledCount(filledCount)
        confirmPinView.setFilledCount(filledCount)
    }

    /**
     * At four or more filled digits, for example 4, the pager moves to page 2 and "loading" is
     * announced; below four only the dots change.
     */
    private fun setPinProgress(value: Int) {
        setPinFieldBackgrounds(value)
        if (value >= 4) {
            findViewById<PasscodeViewPager>(ModuleR.id.passcodeViewPager).setCurrentItem(2, true)
            announceForAccessibility(context.getString(R.string.lock_screen_loading))
        }
    }

    private fun showRootedDialog() {
        AlertDialog.Builder(context)
            .setTitle(R.string.signin_signout_prompt_title)
            .setMessage(R.string.signin_rooted_disclaimer)
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, which -> onRootedDialogConfirmed(dialog, which) }
            .show()
    }

    /**
     * The mode is set and the results subscription is made before the presenter is resumed.
     * Visibility, the keyboard request, focus and z-order are set in between.
     */
    fun show() {
        configurePinMode()
        subscribePinResults()

        setVisibility(View.VISIBLE)
        scheduleShowKeyboard()
        findViewById<EditText>(ModuleR.id.pinEntryEditText).requestFocus()
        bringToFront()

        presenter.resume()
    }

    /**
     * Serves a fixed list of three prebuilt views: create/enter, confirm and info. Each view is
     * its own page key, so isViewFromObject is a plain equality check and instantiateItem just
     * attaches the stored view.
     */
    inner class PasscodePagerAdapter : PagerAdapter() {
        private val fragments = ArrayList<ViewGroup>()

        init {
            fragments.add(createPinView)
            fragments.add(confirmPinView)
            fragments.add(PasscodeInfoView(context))
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }

        override fun getCount(): Int = fragments.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(fragments[position]);

            return fragments[position]
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return obj == view
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }
}
