/*
 * The README's start, run by name only (surefire's default includes do not match it): the relay
 * and PC stand-in with stubs/sample.json, then the app the way Android starts it, under
 * Robolectric. The application comes from the manifest; the settings are pointed at the stand-in;
 * the launcher activity that the manifest names is created, started and resumed, and its main
 * looper runs while the app's threads talk to the relay. Then it prints the text of every window
 * on the screen and saves a picture of the screen, drawn by Robolectric's native graphics, to
 * target/start.png.
 */
package stubs.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import com.brarerio.claudereader.Prefs
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test fun start() {
        RelayStandIn(File("stubs/sample.json")).use { stand ->
            println("Relay stand-in at ${stand.url}")
            val app = RuntimeEnvironment.getApplication()
            Prefs(app).apply { url = stand.url; key = stand.key; replyKey = stand.replyKey; e2eKey = stand.pc.pairingKey }
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("The manifest names no launcher activity")
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(launch.component!!.className) as Class<out Activity>
            Robolectric.buildActivity(screen, launch).setup()
            // The app's threads post their results to the main looper, which runs them here.
            val until = System.currentTimeMillis() + 8_000
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
            windows.forEach { w -> println("--- window ${w.javaClass.simpleName}"); print(w, "") }
            save(windows, File("target/start.png"))
            println("Screenshot: target/start.png")
        }
    }

    /** The visible text of a window, one view a line, indented by depth. */
    private fun print(v: View, indent: String) {
        if (!v.isShown) return
        if (v is TextView) {
            val text = if (v is EditText && v.text.isEmpty()) v.hint?.let { "[$it]" } else v.text
            if (!text.isNullOrBlank()) println(indent + text.toString().replace("\n", "\n$indent"))
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), "$indent  ")
    }

    /** The windows drawn over each other, the later ones centred over a dim when they ask for it. */
    private fun save(windows: List<View>, file: File) {
        val base = windows.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (w in windows) {
            val params = w.layoutParams as? WindowManager.LayoutParams
            if (w !== base && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save()
            canvas.translate((base.width - w.width) / 2f, (base.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
