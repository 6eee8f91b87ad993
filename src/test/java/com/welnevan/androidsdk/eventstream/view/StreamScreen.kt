package com.welnevan.androidsdk.eventstream.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.waitFor
import com.welnevan.androidsdk.CirrusActivity
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.backend.Backend
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** The SDK started for the seeded patient and one stream's screen open with at least [rows] rows, as a row tap of the picker opens it. */
class StreamScreen(val backend: Backend, streamId: Int, rows: Int = 2) {
    private val controller = Robolectric.buildActivity(CirrusActivity::class.java)
    val activity: CirrusActivity
    val fragment = EventStreamFragment()

    init {
        WelneVan.start(ApplicationProvider.getApplicationContext(), backend.sdkSecret, backend.accessToken())
        waitFor { backend.subscribers(streamId) > 0 }
        SdkSession.postMessageUpdate(SessionAction.SessionStreamRequest(streamId.toString()))
        controller.setup()
        activity = controller.get()
        activity.supportFragmentManager.beginTransaction().add(R.id.container, fragment).commitNow()
        waitFor { list.adapter!!.itemCount >= rows }
    }

    /** Closes the screen and stops the SDK, so that nothing of it acts on later tests. */
    fun close() {
        controller.pause().stop().destroy()
        WelneVan.stop()
        SdkSession.clear()
    }

    val list: RecyclerView get() = fragment.requireView().findViewById(R.id.messages_list)

    fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    /** Texts of the list's rows (bodies and the typing line), after a layout of the whole list. */
    fun rowTexts(): List<String> {
        layOut(list)
        return (0 until list.childCount).flatMap { i ->
            listOf(R.id.message_body, R.id.consecutive_message_body, R.id.typing_indicator_name)
                .mapNotNull { list.getChildAt(i).findViewById<TextView>(it)?.text?.toString() }
        }
    }

    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    companion object {
        fun layOut(view: View, height: Int = 100_000) {
            val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
            view.measure(spec(1000), spec(height))
            view.layout(0, 0, 1000, height)
        }
    }
}
