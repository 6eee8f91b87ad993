package com.welnevan.androidsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welnevan.androidsdk.eventstream.view.EventStreamFragment
import com.welnevan.androidsdk.picker.view.StreamPickerFragment
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The SDK's host screen: a toolbar above the `container` that the SDK's fragments are added to. It shows the
 * conversation picker first, and a conversation when one is chosen (a picker row, a notification); the host app
 * starts it once the SDK session has started.
 */
class CirrusActivity : AppCompatActivity() {
    private var toolbar: Toolbar? = null
    private var streamRequests: Disposable? = null
    /** The title that each screen of the back stack shows, by its depth: closing a screen shows the one under it again. */
    private val titles = HashMap<Int, String?>()

    fun getToolbar(): Toolbar? = toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cirrus)
        toolbar = findViewById(R.id.cirrusToolbar)
        setSupportActionBar(toolbar)
        titles[0] = title?.toString()
        supportFragmentManager.addOnBackStackChangedListener {
            val depth = supportFragmentManager.backStackEntryCount
            supportActionBar?.setDisplayHomeAsUpEnabled(depth > 0)
            titles.keys.retainAll { it <= depth }
            if (depth in titles) supportActionBar?.title = titles[depth]
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, StreamPickerFragment(), STREAM_PICKER)
                .commit()
        }
    }

    fun showTitle(title: String?) {
        titles[supportFragmentManager.backStackEntryCount] = title
        supportActionBar?.title = title
    }

    override fun onStart() {
        super.onStart()
        streamRequests = SdkSession.observeAlerts().ofType(SessionEvents.StreamSelectRequest::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showStream() }
    }

    override fun onStop() {
        super.onStop()
        streamRequests?.dispose()
    }

    /** The session already holds the requested stream: the conversation screen shows it. */
    private fun showStream() {
        supportFragmentManager.popBackStack(EVENT_STREAM, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, EventStreamFragment(), EVENT_STREAM)
            .addToBackStack(EVENT_STREAM)
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val STREAM_PICKER = "stream_picker"
        private const val EVENT_STREAM = "event_stream"

        fun start(context: Context) {
            val intent = Intent(context, CirrusActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
