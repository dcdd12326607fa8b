// Stand-in for Facebook app events (an ad-attribution service). Its SDK does not start under
// Robolectric, because its init provider is never created, so this plain stand-in writes each
// event to the log and keeps nothing.
package com.facebook.appevents

import android.content.Context
import android.util.Log

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String) {
        Log.i(TAG, "app event: $eventName")
    }

    companion object {
        private const val TAG = "AppEventsLogger"

        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()
    }
}
