package com.welnevan.androidsdk.settings

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.welnevan.androidsdk.CirrusActivity
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.view.SettingsFragment
import com.welnevan.androidsdk.settings.view.SettingsListAdapter
import com.welnevan.backend.Backend
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Signs the seed patient in against the backend stand-in and shows the settings screens in the SDK host. */
internal object SettingsTesting {
    val backend: Backend get() = Backend.shared()

    /** A new patient of the stand-in, a copy of the seed patient without dependents, for tests that change data. */
    fun newPatient(): Int = backend.sync {
        val store = backend.store
        val id = store.newId()
        store.users[id] = com.welnevan.backend.User(id, "patient$id@example.com", "Password1!", null, LinkedHashMap(store.users[1]!!.fields))
        id
    }

    fun startSession(userId: Int = 1) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        check(WelneVan.start(context, backend.sdkSecret, backend.accessToken(userId)))
        waitFor { SdkSession.currentUser?.id == userId.toString() && SdkSession.customer != null }
    }

    /** Runs the main looper until [condition] holds (network answers arrive on other threads). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    private val screens = mutableListOf<ActivityController<CirrusActivity>>()

    /** A new SDK host screen; [closeScreens] closes it after the test. */
    fun hostScreen(): CirrusActivity = Robolectric.buildActivity(CirrusActivity::class.java).also { screens += it }.setup().get()

    /** Sends the last host screen to the background and brings it back. */
    fun restartScreen() {
        screens.last().pause().stop().restart().start().resume()
        waitFor { true }
    }

    /** Closes the screens of a test and the SDK session, so nothing of it outlives the test. */
    fun closeScreens() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        screens.clear()
        WelneVan.stop()
        waitFor { true }
    }

    fun openSettings(): CirrusActivity {
        val activity = hostScreen()
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, SettingsFragment()).commitNow()
        waitFor { settingsRows(activity).isNotEmpty() }
        return activity
    }

    fun settingsRows(activity: CirrusActivity): List<ListItemViewType> =
        (activity.findViewById<RecyclerView>(R.id.settings_list)?.adapter as? SettingsListAdapter)?.items.orEmpty()

    /** Taps the row of [type] in the list [listId] and returns the child screen it opened, if any. */
    fun tapRow(activity: CirrusActivity, type: ListItemViewType, listId: Int = R.id.settings_list): Fragment? {
        val list = activity.findViewById<RecyclerView>(listId)
        val position = (list.adapter as SettingsListAdapter).items.indexOf(type)
        list.scrollToPosition(position)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor { true }
        return activity.supportFragmentManager.findFragmentByTag("settings_child_fragment")
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Types [text] into the edit dialog that is open and presses its Save button. */
    fun saveInDialog(text: String) {
        val dialog = latestDialog() as androidx.appcompat.app.AlertDialog
        findView<EditText>(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    inline fun <reified T : View> findView(root: View): T? = findView(root, T::class.java)

    fun <T : View> findView(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findView(root.getChildAt(it), type) }
        else -> null
    }
}
