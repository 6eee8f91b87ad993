package com.welnevan.androidsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * The SDK's host screen: a toolbar above the `container` that the SDK's fragments are added to. It shows the
 * conversation picker first; the host app starts it once the SDK session has started.
 */
class CirrusActivity : AppCompatActivity() {
    private var toolbar: Toolbar? = null

    fun getToolbar(): Toolbar? = toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cirrus)
        toolbar = findViewById(R.id.cirrusToolbar)
        setSupportActionBar(toolbar)
        supportFragmentManager.addOnBackStackChangedListener {
            supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, CirrusActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
