/*
 * Checks the read-only settings screens, insurance and support, by the rows they show. shownRows
 * waits until the SettingsListAdapter has items and the list has laid-out children. It then maps
 * each DetailsTextView header to its details text, or to an empty string when the details view is
 * not visible. Rows are read from laid-out children rather than from the adapter, so a row
 * scrolled off screen would be missing from the map.
 */
package com.welnevan.androidsdk.settings

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.settings.SettingsTesting.openSettings
import com.welnevan.androidsdk.settings.SettingsTesting.startSession
import com.welnevan.androidsdk.settings.SettingsTesting.tapRow
import com.welnevan.androidsdk.settings.SettingsTesting.waitFor
import com.welnevan.androidsdk.settings.model.ListItemViewType.*
import com.welnevan.androidsdk.settings.view.SettingsListAdapter
import com.welnevan.androidsdk.widgets.DetailsTextView
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    @After
    fun close() = SettingsTesting.closeScreens()

    /** The rows of a read-only list as the user sees them: title to details. */
    private fun shownRows(fragment: Fragment, listId: Int): Map<String, String> {
        val list = fragment.requireView().findViewById<RecyclerView>(listId)
        waitFor { (list.adapter as SettingsListAdapter).items.isNotEmpty() && list.childCount > 0 }
        // associate keeps the last row when two headers are equal, so duplicate titles collapse
        // into one entry.
        return (0 until list.childCount).associate {
            val row = list.getChildAt(it) as DetailsTextView
            val details = row.details!!
            row.header!!.text.toString() to (if (details.visibility == View.VISIBLE) details.text.toString() else "")
        }
    }

    @Test
    fun insuranceShowsThePayorAndASubscriberIdWaitingForVerification() {
        startSession()
        val insurance = tapRow(openSettings(), INSURANCE)!!
        // The seed patient's plan, from its profile; its stream waits for subscriber verification.
        assertEquals(mapOf(INSURANCE_PROVIDER.title to "Acme Health", "Member ID" to "Not Verified"),
            shownRows(insurance, R.id.recyclerView))
        // The resume refetches the profile; its arrival ends the progress.
        waitFor { insurance.requireView().findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
    }

    @Test
    fun supportShowsTheCustomersContacts() {
        startSession()
        val support = tapRow(openSettings(), SUPPORT)!!
        // Both row titles come from the list item types, and their details are the customer's
        // support contact and phone.
        assertEquals(mapOf(TECHNICAL_SUPPORT.title to "Contact Support at support@welnevan.example",
            REPORT_MEDICAL_CONCERN.title to "1-800-555-0100"), shownRows(support, R.id.support_info_list))
    }
}
