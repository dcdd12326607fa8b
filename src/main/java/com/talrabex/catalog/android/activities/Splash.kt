/*
 * Full-screen splash that sleeps three seconds on a background thread, then starts MainActivity on
 * the UI thread and finishes itself so Back does not return here.
 */
package com.talrabex.catalog.android.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.talrabex.catalog.android.R
import kotlin.concurrent.thread

class Splash : Activity() {
    internal val SPLASH_DELAY: Long = 3000 //3 seconds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar and navigation bar while the splash is shown.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        setContentView(R.layout.activity_splash)

        // Sleeping here instead of on the main thread keeps the splash layout drawn and
        // responsive.
        thread {
            Thread.sleep(SPLASH_DELAY)
            runOnUiThread {
                val mainIntent = Intent(baseContext, MainActivity::class.java)
                startActivity(mainIntent)
                finish()
            }
        }
    }
}
