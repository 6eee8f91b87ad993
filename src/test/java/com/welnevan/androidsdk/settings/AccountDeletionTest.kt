/*
 * Deletes a fresh patient's account from the settings screen, then checks that the SDK session
 * signs out, the backend marks the user inactive and the host screen finishes. The deleted account
 * is a copy made by newPatient, not user 1, the seed patient that other tests sign in as.
 */
package com.welnevan.androidsdk.settings

import android.view.View
import android.widget.TextView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.SettingsTesting.backend
import com.welnevan.androidsdk.settings.SettingsTesting.newPatient
import com.welnevan.androidsdk.settings.SettingsTesting.openSettings
import com.welnevan.androidsdk.settings.SettingsTesting.startSession
import com.welnevan.androidsdk.settings.SettingsTesting.tapRow
import com.welnevan.androidsdk.settings.SettingsTesting.waitFor
import com.welnevan.androidsdk.settings.model.ListItemViewType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest {

    @After
    fun close() = SettingsTesting.closeScreens()

    @Test
    fun deletedAccountIsSignedOut() {
        val patient = newPatient()
        startSession(patient)
        val activity = openSettings()
        val screen = tapRow(activity, ListItemViewType.DELETE_MY_ACCOUNT)!!.requireView()
        assertEquals(SdkSession.customer!!.deleteAccountLegalText, screen.findViewById<TextView>(R.id.legalText).text)

        screen.findViewById<View>(R.id.deleteButton).performClick()
        // The sign-out arrives through the main looper, so waitFor keeps idling it until
        // currentUser is null and fails after 10 seconds.
        waitFor { SdkSession.currentUser == null }
        assertFalse(backend.userActive(patient))
        assertTrue(activity.isFinishing)
    }
}
