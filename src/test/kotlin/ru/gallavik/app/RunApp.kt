package ru.gallavik.app

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the README's "run the app" command (mvn test -Dtest=RunApp). Starts the local shop
 * server, then MainActivity against it, waits for the catalog and saves the first screen as a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    @Test
    fun run() {
        println("Local shop server: ${server.baseUrl}")
        launch()
        waitUntil { state.products.isNotEmpty() && !state.isLoadingCatalog }
        compose.waitForIdle()
        val out = File(System.getProperty("gallavik.screenshot", "target/gallavik-home.png"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, Rect(0, 0, view.width, view.height), bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            out.absoluteFile.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("First screen saved to ${out.absolutePath}")
    }
}
