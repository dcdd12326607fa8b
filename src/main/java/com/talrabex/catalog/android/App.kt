/*
 * Application subclass that, at start, records itself as the shared instance, initializes Firebase
 * and gives Litium the application context, and owns one AppComponent.
 */
package com.talrabex.catalog.android

import android.app.Activity
import android.app.Application
import com.google.firebase.FirebaseApp
import com.talrabex.catalog.android.data.AppComponent
import com.talrabex.catalog.android.servercom.Litium

class App : Application() {

    val component = AppComponent()

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseApp.initializeApp(this)
        Litium.context = applicationContext
    }

    companion object {

        @Volatile
        private var instance: App? = null

        fun get(activity: Activity) = activity.application as App

        /**
         * Synchronized so concurrent callers do not each create a bare App before onCreate stores
         * the real one.
         */
        @Synchronized
        fun getInstance() =

                instance ?: App().also { instance = it }
    }
}
