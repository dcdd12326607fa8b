package com.talrabex.catalog.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.activities.Splash
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

/**
 * Starts the app as Android does: launches the launcher activity Splash on a Swedish phone
 * (1080x1920), follows the activity it starts once its delay has passed, waits for the home tab's
 * recommendations, prints the shown texts and saves a screenshot to target/start-screen.png.
 * Not a test (surefire's default includes do not match its name); run it with
 * mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sv-rSE-w360dp-h640dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        StubServer.start()
        val splash = Robolectric.buildActivity(Splash::class.java).setup().visible().get()
        var next: Intent? = null
        AppDriver.waitFor("the activity Splash starts", 15_000) {
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        println("Splash started ${next!!.component!!.className}")
        val started = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        val main = Robolectric.buildActivity(started, next).setup().visible().get()
        val decor = main.window.decorView
        AppDriver.waitFor("the recommendations with their images", 30_000) {
            val list = decor.findViewById<RecyclerView>(R.id.search_promotion_recycler)
            layOut(decor)
            list != null && list.childCount > 0 && (0 until list.childCount).all {
                list.getChildAt(it).findViewById<ImageView>(R.id.view_holder_promotion_image).drawable != null
            }
        }
        AppDriver.shownTexts(decor).forEach { println("shown: $it") }

        layOut(decor)
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun layOut(decor: View) {
        val metrics = decor.resources.displayMetrics
        decor.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
