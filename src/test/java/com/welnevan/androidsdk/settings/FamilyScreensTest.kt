/*
 * Drives the family screens of settings: the seed patient's dependents list, editing a dependent's
 * profile, and the add-dependent form, which the backend accepts or refuses by age. Each test
 * opens a CirrusActivity through SettingsTesting and finds child screens by the fragment tag
 * settings_child_fragment, the same tag tapRow reads. fillForm is the shared path of the two add
 * tests: it signs in a fresh patient, hosts the family list directly, fills and submits the form,
 * and returns the activity and form so the test can check the answer dialog. closeScreens runs
 * after every test to destroy the hosts and stop the SDK.
 */
package com.welnevan.androidsdk.settings

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.CirrusActivity
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.SettingsTesting.latestDialog
import com.welnevan.androidsdk.settings.SettingsTesting.newPatient
import com.welnevan.androidsdk.settings.SettingsTesting.openSettings
import com.welnevan.androidsdk.settings.SettingsTesting.saveInDialog
import com.welnevan.androidsdk.settings.SettingsTesting.startSession
import com.welnevan.androidsdk.settings.SettingsTesting.tapRow
import com.welnevan.androidsdk.settings.SettingsTesting.waitFor
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.view.AddDependentFragment
import com.welnevan.androidsdk.settings.view.DependentProfileFragment
import com.welnevan.androidsdk.settings.view.FamilyFragment
import com.welnevan.androidsdk.widgets.DetailsTextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.app.DatePickerDialog

@RunWith(RobolectricTestRunner::class)
class FamilyScreensTest {

    @After
    fun close() = SettingsTesting.closeScreens()

    /**
     * Reads the child screen by the tag tapRow also uses. findFragmentByTag gives null while
     * nothing has been shown under it.
     */
    private fun childScreen(activity: CirrusActivity) =
        activity.supportFragmentManager.findFragmentByTag("settings_child_fragment")

    @Test
    fun familyListsTheDependentsAndADependentIsEdited() {
        startSession()
        val activity = openSettings()
        val family = tapRow(activity, ListItemViewType.FAMILY) as FamilyFragment
        val list = family.requireView().findViewById<RecyclerView>(R.id.familyRecycler)
        // Sam and the closing row.
        waitFor { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(View.VISIBLE, family.requireView().findViewById<View>(R.id.addDependentButton).visibility)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the dependent replaces the child screen on a later looper turn, so the test
        // waits until the tagged fragment is a DependentProfileFragment before it reads the views.
        waitFor { childScreen(activity) is DependentProfileFragment }
        val dependent = childScreen(activity)!!
        val allergies = dependent.requireView().findViewById<DetailsTextView>(R.id.allergies)
        // The pcp text is read again on every loop, so the wait ends only once the dependent's
        // loaded data is bound, before the allergy row is edited.
        waitFor { dependent.requireView().findViewById<DetailsTextView>(R.id.pcp).details!!.text == "Dr. Lee" }

        allergies.performClick()
        // saveInDialog types into the first EditText of the newest AlertDialog and presses its
        // positive button. The row then shows the value once the save is bound.
        saveInDialog("Peanuts")
        waitFor { allergies.details!!.text == "Peanuts" }
    }

    /** Opens the add-dependent form from the family screen of a new patient and fills it in. */
    private fun fillForm(year: Int): Pair<CirrusActivity, AddDependentFragment> {
        // A fresh copy of user 1, so an added dependent never lands on the seed patient that other
        // tests read.
        startSession(newPatient())
        val activity = SettingsTesting.hostScreen()
        // The family list goes straight into the container instead of through the settings list.
        // commitNow makes its views exist before the add button is looked up on the activity.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, FamilyFragment()).commitNow()
        activity.findViewById<Button>(R.id.addDependentButton).performClick()
        waitFor { childScreen(activity) is AddDependentFragment }
        val form = childScreen(activity) as AddDependentFragment
        val view = form.requireView()
        view.findViewById<EditText>(R.id.firstNameInput).setText("Robin")
        view.findViewById<EditText>(R.id.lastNameInput).setText("Rivera")
        view.findViewById<EditText>(R.id.emailInput).setText("pat@example.com")
        view.findViewById<View>(R.id.birthDateInput).performClick()
        waitFor { latestDialog() is DatePickerDialog }
        (latestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months start at zero, so 2 is March. With year 2019 the consent
            // label below reads 03/14/2019.
            updateDate(year, 2, 14)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idles the main looper once, so the picked date reaches the form before the consent label
        // is read.
        waitFor { true }
        view.findViewById<CheckBox>(R.id.consentCheckbox).isChecked = true
        val label = view.findViewById<CheckBox>(R.id.consentCheckbox).text.toString()
        // The label is passed as the assertion message, so a failure shows the whole consent text.
        assertTrue(label, label.contains("Robin Rivera born 03/14/$year"))
        view.findViewById<Button>(R.id.submitButton).performClick()
        return activity to form
    }

    @Test
    fun adultIsRefusedWithTheServersMessage() {
        // A birth year of 2001 puts Robin over 18, so the submit is refused.
        val (activity, form) = fillForm(2001)
        waitFor { (latestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = latestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("only minors under 18"))
        // After the refusal the form stays open with submit enabled, and the assertion below shows
        // that no dependent was added.
        assertTrue(form.requireView().findViewById<Button>(R.id.submitButton).isEnabled)

        assertTrue(SdkSession.currentUser!!.dependents.isEmpty())

        // Contact support writes to the customer's support address.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The mail intent is started on a later looper turn, so the test peeks until one is
        // queued. nextStartedActivity then takes it off the queue.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // EXTRA_EMAIL holds an array of addresses, and here it must be exactly the customer's
        // support email.
        assertArrayEquals(arrayOf(SdkSession.customer!!.supportEmail), intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun minorIsAddedAndListedInTheFamily() {
        // A 2019 birth year keeps Robin under 18, so the submit is accepted.
        val (activity, _) = fillForm(2019)
        waitFor { (latestDialog() as? AlertDialog)?.isShowing == true }
        // The new dependent is on the session's current user as soon as the dialog is showing,
        // compared by first and last name.
        assertEquals(listOf("Robin Rivera"), SdkSession.currentUser!!.dependents.map { "${it.firstName} ${it.lastName}" })

        // Close goes back to the family list, which shows Robin and the closing row.
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { childScreen(activity) !is AddDependentFragment }
        val list = activity.findViewById<RecyclerView>(R.id.familyRecycler)
        waitFor { list.adapter!!.itemCount == 2 }
        // Once the form closes, the action bar title is back to the family title.
        assertEquals(activity.getString(R.string.myFamilyTitle), activity.supportActionBar!!.title)
    }
}
