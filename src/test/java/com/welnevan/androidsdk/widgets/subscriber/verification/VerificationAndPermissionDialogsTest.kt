/*
 * Tests two dialogs over a plain FragmentActivity. The first is subscriber verification, whose
 * answer depends on the SDK's socket subscription to stream 14. The second is the video flow's
 * dialog when the camera is denied. The verification test starts the SDK, waits for that
 * subscription on the backend, posts a stream request for 14 and submits two subscriber IDs. The
 * refused one leaves the dialog up with an alert, and the accepted one removes the dialog.
 * tearDown stops the SDK and clears the session after each test.
 */
package com.welnevan.androidsdk.widgets.subscriber.verification

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.await
import com.welnevan.androidsdk.PermissionType
import com.welnevan.androidsdk.PermissionUtils
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The insurance check shown from the queue bar, and the permission dialogs of the image and video flows. */
@RunWith(RobolectricTestRunner::class)
class VerificationAndPermissionDialogsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own resumed activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @After
    fun tearDown() {
        WelneVan.stop()
        SdkSession.clear()
    }


    /**
     * Types the ID and taps verify. The caller awaits the outcome.
     */
    private fun verify(dialog: SubscriberVerificationDialog, subscriberId: String) {
        dialog.requireView().findViewById<EditText>(R.id.subscriberIdInput).setText(subscriberId)
        dialog.requireView().findViewById<TextView>(R.id.subscriberVerifyButton).performClick()
    }

    @Test
    fun theBenefitCheckIsAnsweredByTheStreamsSocketFrame() {
        val backend = Backend.shared()
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(WelneVan.start(context, backend.sdkSecret, backend.accessToken()))
        // The SDK's socket must already be subscribed to stream 14 before the check is made.
        await { backend.subscribers(14).takeIf { it > 0 } }
        SdkSession.postMessageUpdate(SessionAction.SessionStreamRequest("14"))
        SubscriberVerificationDialog.show(activity.supportFragmentManager)
        val dialog = await { activity.supportFragmentManager.fragments.filterIsInstance<SubscriberVerificationDialog>().firstOrNull() }

        verify(dialog, "W999000999")
        // The refusal alert is the newest dialog that is showing and is not the verification
        // dialog's own.
        val alert = await { ShadowDialog.getLatestDialog()?.takeIf { it !== dialog.dialog && it.isShowing } }
        assertEquals("We could not verify subscriber ID W999000999.", alert.findViewById<TextView>(android.R.id.message).text.toString())
        // After a refusal the verification dialog stays added, so a second ID can be tried in it.
        assertTrue(dialog.isAdded)

        alert.dismiss()
        verify(dialog, "W100200300")
        // An accepted ID removes the dialog.
        await { dialog.takeIf { !it.isAdded } }
    }

    @Test
    fun aRefusedPermissionShowsItsDialog() {
        // With the camera denied, checkPermissions for VIDEO takes the missing branch.
        shadowOf(activity.application).denyPermissions(android.Manifest.permission.CAMERA)
        // A fragment with no view, added only to serve as the host that the rationale and dialog
        // calls take.
        val fragment = Fragment().also { activity.supportFragmentManager.beginTransaction().add(it, "screen").commitNow() }
        var missing = false
        // The missing callback must run before checkPermissions returns, because the flag is
        // asserted right after. fail in the granted callback catches a grant.
        PermissionUtils.checkPermissions(activity, PermissionType.VIDEO, { fail("granted") }, { missing = true })
        assertTrue(missing)
        assertFalse(PermissionUtils.shouldShowRationale(fragment, PermissionType.VIDEO))

        PermissionUtils.showPermanentlyDeniedDialog(fragment, PermissionType.VIDEO)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.main_video_permission_denied_alert_message),
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper, so the started activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
