package com.welnevan.androidsdk.coroutines

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.transition.Fade
import androidx.transition.Slide
import android.view.Gravity
import com.welnevan.androidsdk.CirrusActivity
import java.lang.ref.WeakReference

/** The SDK screens attached to the host activity, oldest first. */
object SdkFragments {
    private val fragments = mutableListOf<WeakReference<Fragment>>()

    fun register(fragment: Fragment) {
        unregister(fragment)
        fragments.add(WeakReference(fragment))
    }

    fun unregister(fragment: Fragment) {
        fragments.removeAll { it.get() == null || it.get() === fragment }
    }

    fun attached(): List<Fragment> = fragments.mapNotNull { it.get() }
}

fun Fragment.registerFragment() = SdkFragments.register(this)

fun Fragment.unregisterFragment() = SdkFragments.unregister(this)

fun Fragment.inject() = registerFragment()

fun Fragment.injectFragment() = registerFragment()

fun Fragment.onStreamViewCreated() = registerFragment()

fun Fragment.onStreamDestroyed() = unregisterFragment()

/** Gives the screen its enter and exit animations before it is added. */
fun Fragment.setUpTransitions() {
    enterTransition = Slide(Gravity.END)
    exitTransition = Fade()
}

fun Fragment.setUpTransition() = setUpTransitions()

fun Fragment.prepareFragment() = setUpTransitions()

/** The SDK host screen this fragment is shown in, null in another host or when detached. */
fun Fragment.cirrusActivity(): CirrusActivity? = activity as? CirrusActivity

/** The host activity's fragment manager, null when the screen is not attached. */
fun Fragment.findFragmentManager(): FragmentManager? = activity?.supportFragmentManager

/** Sets the title the host shows over the screen (action bar, else the window title). */
fun Fragment.setActionBarTitle(title: String?) {
    val host = activity ?: return
    if (host is CirrusActivity) return host.showTitle(title)
    val actionBar = (host as? AppCompatActivity)?.supportActionBar
    if (actionBar != null) actionBar.title = title else host.title = title
}

fun Fragment.setToolbarTitle(title: String) = setActionBarTitle(title)

fun Fragment.setToolbarTitle(@StringRes titleRes: Int) = setActionBarTitle(getString(titleRes))

fun Fragment.setScreenTitle(@StringRes titleRes: Int) = setToolbarTitle(titleRes)

fun Fragment.setTitle(@StringRes titleRes: Int) = setToolbarTitle(titleRes)

fun Fragment.setTitleRes(@StringRes titleRes: Int) = setToolbarTitle(titleRes)

fun Fragment.clearScreenTitle() = setActionBarTitle("")

fun Fragment.getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(requireContext(), colorRes)

fun Fragment.colorOf(@ColorRes colorRes: Int): Int = getColorCompat(colorRes)

fun Fragment.showToast(message: String) {
    context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
}

fun Fragment.hideKeyboard() {
    val host = activity ?: return
    val token = (view ?: host.currentFocus)?.windowToken ?: return
    (host.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, 0)
}

fun Activity.showErrorMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
