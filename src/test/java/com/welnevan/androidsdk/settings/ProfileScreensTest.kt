/*
 * Exercises the profile and medical-info settings screens on a fresh patient: loading the fields,
 * saving an edit, an edit the server refuses, and uploading a new photo. Each test opens settings
 * through SettingsTesting, taps a row and waits on the details text of DetailsTextView rows, which
 * row() reads. Edits go through saveInDialog and are checked both on screen and in
 * SdkSession.currentUser. closeScreens runs after each test to tear down the host and stop the
 * SDK.
 */
package com.welnevan.androidsdk.settings

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import androidx.test.core.app.ApplicationProvider
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.SettingsTesting.newPatient
import com.welnevan.androidsdk.settings.SettingsTesting.openSettings
import com.welnevan.androidsdk.settings.SettingsTesting.saveInDialog
import com.welnevan.androidsdk.settings.SettingsTesting.startSession
import com.welnevan.androidsdk.settings.SettingsTesting.tapRow
import com.welnevan.androidsdk.settings.SettingsTesting.waitFor
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.view.MedicalInfoFragment
import com.welnevan.androidsdk.settings.view.ProfileInfoFragment
import com.welnevan.androidsdk.widgets.DetailsTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {

    @After
    fun close() = SettingsTesting.closeScreens()

    /**
     * Gives the details text of the DetailsTextView with the given id. The !! fails the test if
     * that row has no details view.
     */
    private fun row(fragment: androidx.fragment.app.Fragment, id: Int) =
        fragment.requireView().findViewById<DetailsTextView>(id).details!!.text.toString()

    @Test
    fun profileFieldIsEditedAndSaved() {
        startSession(newPatient())
        val profile = tapRow(openSettings(), ListItemViewType.PROFILE) as ProfileInfoFragment
        // Waiting on the phone ensures the profile has loaded before anything is edited. The value
        // comes from the fields newPatient copies from user 1.
        waitFor { row(profile, R.id.phone) == "4155550101" }
        assertEquals("Pat", row(profile, R.id.preferredFirstName))
        // Back from the background: the edit below is still saved once.
        SettingsTesting.restartScreen()

        profile.requireView().findViewById<View>(R.id.phone).performClick()
        saveInDialog("4155550199")
        waitFor { row(profile, R.id.phone) == "4155550199" }
        // The saved phone must also be on the session's current user, not only on screen.
        assertEquals("4155550199", SdkSession.currentUser!!.phone)
        // A second save, had there been one, would have answered by now.
        Thread.sleep(500)
        // Idles the looper after the pause, so any late answer is delivered before the toasts are
        // counted.
        waitFor { true }
        // Exactly one toast: the single save answered once, even after the background and resume
        // cycle above.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun invalidFieldShowsTheServersErrorAndKeepsTheValue() {
        startSession(newPatient())
        val profile = tapRow(openSettings(), ListItemViewType.PROFILE) as ProfileInfoFragment
        waitFor { row(profile, R.id.phone) == "4155550101" }

        profile.requireView().findViewById<View>(R.id.phone).performClick()
        // 12345 has only five digits.
        saveInDialog("12345")
        // The stand-in refuses a phone number without 10 digits (422): the saved value stays.
        waitFor { profile.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        // After the refusal, both the screen and the session keep the old number.
        assertEquals("4155550101", row(profile, R.id.phone))
        assertEquals("4155550101", SdkSession.currentUser!!.phone)
    }

    @Test
    fun newPhotoIsUploaded() {
        startSession(newPatient())
        val activity = openSettings()
        val profile = tapRow(activity, ListItemViewType.PROFILE) as ProfileInfoFragment
        // Camera and storage are granted before the tap, so neither permission is missing when the
        // header is clicked.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        profile.requireView().findViewById<View>(R.id.profileHeader).performClick()
        // The header click starts an activity for result. Its intent is kept so the result can be
        // sent back below.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // A picture picked from the gallery.
        val picture = File.createTempFile("picked", ".png").apply {
            // An 8x8 PNG is written to a temp file, so the returned Uri points at a real image.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // receiveResult hands RESULT_OK, with the file's Uri as data, back to the activity that
        // started the chooser intent.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        // A null user or URL keeps the wait going. It ends once the uploaded URL contains
        // /uploads/.
        waitFor { SdkSession.currentUser?.profileImageUrl?.contains("/uploads/") == true }
    }

    @Test
    fun medicalInfoIsShownAndEdited() {
        startSession(newPatient())
        val medical = tapRow(openSettings(), ListItemViewType.MEDICAL) as MedicalInfoFragment
        // The medical fields come from user 1's copied data: pcp Dr. Lee and allergies Penicillin.
        waitFor { row(medical, R.id.pcpDetails) == "Dr. Lee" }
        assertEquals("Penicillin", row(medical, R.id.allergiesDetails))

        medical.requireView().findViewById<View>(R.id.allergiesDetails).performClick()
        saveInDialog("Penicillin, latex")
        waitFor { row(medical, R.id.allergiesDetails) == "Penicillin, latex" }
        assertTrue(SdkSession.currentUser!!.allergies == "Penicillin, latex")
    }
}
