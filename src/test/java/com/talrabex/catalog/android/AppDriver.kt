package com.talrabex.catalog.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.room.RoomDatabase
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.servercom.Litium
import com.talrabex.catalog.android.settings.Settings
import com.talrabex.catalog.android.storage.FileCache
import com.talrabex.catalog.android.storage.Storage
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/**
 * Drives the app as a person would: starts the stand-in server, opens MainActivity (what Splash
 * starts) and lets the main looper run while the app's background work answers.
 */
object AppDriver {

    /** Statics that outlive one test's application: databases of an earlier test, the country. */
    fun resetApp() {
        StubServer.start()
        for (owner in listOf(Storage, FileCache)) {
            val field = owner.javaClass.declaringClass.getDeclaredField("database").apply { isAccessible = true }
            (field.get(null) as RoomDatabase?)?.close()
            field.set(null, null)
        }
        Settings.clearCountry()
    }

    /** The controller of the MainActivity that [launch] opened: to stop and resume it. */
    lateinit var controller: ActivityController<MainActivity>

    fun launch(): MainActivity {
        resetApp()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller.get()
    }

    /** Recreates the MainActivity that [launch] opened, as a rotation does, and gives the new one. */
    fun recreate(): MainActivity {
        controller.recreate()
        idle()
        return controller.get()
    }

    /** Runs [block] while the shop's server refuses the app's bearer token (as once it is revoked). */
    fun withRevokedToken(block: () -> Unit) {
        val field = Litium::class.java.getDeclaredField("authBackBearer").apply { isAccessible = true }
        val token = field.get(null)
        field.set(null, "revoked")
        try { block() } finally { field.set(null, token) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** How many observers [data] holds, active or not (LiveData keeps them in a private map). */
    fun observers(data: LiveData<*>): Int =
        (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(data) as SafeIterableMap<*, *>).size()

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Lays [activity]'s window out as a 1080x1920 phone screen. */
    fun layout(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /** Lays [activity]'s window out and gives the texts shown below [view] (the whole window by default). */
    fun laidOutTexts(activity: Activity, view: View = activity.window.decorView): List<String> {
        layout(activity)
        return shownTexts(view)
    }

    /** [view] and every view below it, in layout order. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Texts of the shown TextViews (buttons included) below [view], in layout order. */
    fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
