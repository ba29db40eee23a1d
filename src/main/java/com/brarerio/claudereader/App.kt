/*
 * Runs once at process start and sets up the shared helpers in a fixed order, with the key from
 * Prefs going to E2E before relay and push start. It then wraps the crash handler so Diagnostics
 * records each uncaught exception before the previous handler runs. Saved reports are flushed on a
 * background thread so startup does not wait for them.
 */
package com.brarerio.claudereader

import android.app.Application
import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        E2E.keyB64 = Prefs(this).e2eKey
        Pal.load(this)
        Images.init(this)
        Relay.appContext = applicationContext
        Push.start(this)
        // Removes any crash.txt left in filesDir before the new handler is installed.
        File(filesDir, "crash.txt").delete()
        // Uncaught crashes go to Diagnostics first, then to the previous
        // handler; pending reports are flushed in the background.
        val diag = Diagnostics(this)
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try { diag.crash(e) } catch (_: Throwable) {}
            prev?.uncaughtException(t, e)
        }
        // Runs off the main thread, and its errors are ignored.
        Thread { try { diag.flush() } catch (_: Throwable) {} }.start()
    }
}
