package com.welnevan.androidsdk.settings

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.PayorPlan
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.presenter.InsuranceInfoPresenterImpl
import com.welnevan.androidsdk.settings.view.InsuranceInfoView
import com.welnevan.androidsdk.settings.SettingsTesting.openSettings
import com.welnevan.androidsdk.settings.SettingsTesting.startSession
import com.welnevan.androidsdk.settings.SettingsTesting.tapRow
import com.welnevan.androidsdk.settings.SettingsTesting.waitFor
import com.welnevan.androidsdk.settings.model.ListItemViewType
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
        return (0 until list.childCount).associate {
            val row = list.getChildAt(it) as DetailsTextView
            val details = row.details!!
            row.header!!.text.toString() to (if (details.visibility == View.VISIBLE) details.text.toString() else "")
        }
    }

    @Test
    fun insuranceShowsThePayorAndASubscriberIdWaitingForVerification() {
        startSession()
        // The seed patient's plan, as the session would hold it.
        val plan = ApiClient.createMoshi().adapter(PayorPlan::class.java)
            .fromJsonValue(SettingsTesting.backend.sync { SettingsTesting.backend.store.payorPlans[1] })
        val session = object : CirrusSession by SdkSession {
            override val payorPlan: PayorPlan? = plan
        }
        val progress = mutableListOf<Boolean>()
        val presenter = InsuranceInfoPresenterImpl(object : InsuranceInfoView {
            override fun showProgress(show: Boolean) { progress += show }
        }, null, session)
        var items = emptyList<ListItemViewType>()
        presenter.getListItems().subscribe { items = it }
        presenter.subscribeToProfile()
        presenter.resume()
        // The resume refetches the profile; its arrival publishes the rows and ends the progress.
        waitFor { progress == listOf(true, false) }
        assertEquals(listOf(INSURANCE_PROVIDER, SUBSCRIBER_ID), items)
        assertEquals("Acme Health", INSURANCE_PROVIDER.subtitle)
        // The seed patient has a stream waiting for subscriber verification.
        assertEquals("Member ID" to "Not Verified", SUBSCRIBER_ID.title to SUBSCRIBER_ID.subtitle)
        presenter.unsubscribe()
    }

    @Test
    fun supportShowsTheCustomersContacts() {
        startSession()
        val support = tapRow(openSettings(), SUPPORT)!!
        assertEquals(mapOf(TECHNICAL_SUPPORT.title to "Contact Support at support@welnevan.example",
            REPORT_MEDICAL_CONCERN.title to "1-800-555-0100"), shownRows(support, R.id.support_info_list))
    }
}
