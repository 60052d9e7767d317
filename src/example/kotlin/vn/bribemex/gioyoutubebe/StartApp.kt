package vn.bribemex.gioyoutubebe

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as its host does, inside Robolectric: the manifest's Application (YTimeApp) and the
 * launcher activity (GateActivity), then saves the screen it shows to target/start/gate.png.
 * An example, not a test: the README's start command runs it (with -Dytime.backend pointing at the stand-in).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val gate = Robolectric.buildActivity(GateActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val root = gate.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start/gate.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("YTime started: " + gate.javaClass.simpleName + " (" + (System.getProperty(RemoteConfig.BACKEND_PROPERTY) ?: "backend as in the code") + "), screen saved to " + out.path)
    }
}
