/*
 * Checks the main settings list: which rows the seed patient sees under the WelneVan flags, and
 * what the terms and sign-out rows do. The flags are global, so the @After closes the screens and
 * then restores them: log-out on, debug off, account deletion on. That keeps a flag set here from
 * leaking into other tests.
 */
package com.welnevan.androidsdk.settings

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.debug.DebugFragment
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.SettingsTesting.findView
import com.welnevan.androidsdk.settings.SettingsTesting.latestDialog
import com.welnevan.androidsdk.settings.SettingsTesting.openSettings
import com.welnevan.androidsdk.settings.SettingsTesting.settingsRows
import com.welnevan.androidsdk.settings.SettingsTesting.startSession
import com.welnevan.androidsdk.settings.SettingsTesting.tapRow
import com.welnevan.androidsdk.settings.model.ListItemViewType.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsListTest {

    @After
    fun resetFlags() {
        SettingsTesting.closeScreens()
        WelneVan.enableUserLogOut = true
        WelneVan.enableDebugFragmentInSettings = false
        WelneVan.enableAccountDeletion = true
    }

    @Test
    fun rowsFollowTheCustomerThePlanAndTheFlags() {
        startSession()
        // The flag is set before openSettings, because the rows are fixed when the screen opens.
        WelneVan.enableDebugFragmentInSettings = true
        val activity = openSettings()
        assertEquals(listOfNotNull(PROFILE, MEDICAL, SUPPORT, INSURANCE, TOS, FAMILY, SIGN_OUT, DEBUG, APP_VERSION, DELETE_MY_ACCOUNT),
            settingsRows(activity))

        val debug = tapRow(activity, DEBUG) as DebugFragment
        // findView returns the first TextView found depth-first in the debug screen. Its text
        // names user 1, the seed patient.
        assertTrue(findView<TextView>(debug.requireView())!!.text.contains("User: 1"))

        WelneVan.enableUserLogOut = false
        WelneVan.enableDebugFragmentInSettings = false
        WelneVan.enableAccountDeletion = false
        // With the three flags off, SIGN_OUT, DEBUG and DELETE_MY_ACCOUNT drop out. A new settings
        // screen is opened because the first one built its rows under the old flags.
        assertEquals(listOfNotNull(PROFILE, MEDICAL, SUPPORT, INSURANCE, TOS, FAMILY, APP_VERSION), settingsRows(openSettings()))
    }

    @Test
    fun termsRowOpensTheCustomersTermsPage() {
        startSession()
        val activity = openSettings()
        tapRow(activity, TOS)
        // tapRow already idled the looper once, so the intent the row started is queued and is
        // taken here.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(SdkSession.customer!!.termsOfServiceUrl, intent.dataString)
    }

    @Test
    fun signOutAsksThenSignsOut() {
        startSession()
        val activity = openSettings()
        tapRow(activity, SIGN_OUT)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SettingsTesting.waitFor { SdkSession.currentUser == null }
        // A finished sign-out also finishes the host screen.
        assertTrue(activity.isFinishing)
    }
}
