package com.brarerio.claudereader

import android.util.Base64
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.relay.RelayStandIn

/**
 * The updates and reports screen (settings, Maintenance). The update catalog is an outside https
 * server that no setting points elsewhere, so no test fetches it; the checks it rests on are
 * tested on a download instead.
 */
@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = RelayStandIn(File("stubs/sample.json"))

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    private fun open() = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get().window.decorView
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun shows(text: String) =
        until(text) { ShadowDialog.getLatestDialog()?.isShowing == true && texts(dialog()).any { text in it } }

    @Test fun aCheckSendsNothingWhileTheCatalogServerRestsAndItsPauseIsReviewed() {
        val root = open()
        assertTrue("0.1.483 (website)\nUpdates install only when you choose." in texts(root))
        // The catalog server refused the last check, so the app gives it a rest.
        MaintenanceNetwork.pause(app, URL(BuildConfig.UPDATE_CATALOG))
        tap(root, "Check for updates")
        until("the rest") { "The PocketCrew server asked the app to wait. It tries again by itself in a few minutes." in texts(root) }
        tap(root, "Review paused servers")
        shows("https://updates.example:-1"); tap(dialog(), "https://updates.example:-1")
        shows("Clear this server's pause?"); tap(dialog(), "Clear pause")
        until("the refusal") { "Wait at least 30 seconds after the refusal before clearing the pause." in texts(root) }
    }

    @Test fun aDownloadWhoseSignatureDoesNotVerifyIsNotInstalled() {
        val apk = File(app.cacheDir, "candidate.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        fun refused(why: String, keyId: String = BuildConfig.UPDATE_KEY_ID, sha256: String = sha) {
            val pkg = JSONObject().put("size", apk.length()).put("sha256", sha256).put("keyId", keyId)
                .put("signature", Base64.encodeToString(ByteArray(64), Base64.NO_WRAP))
            try { PhoneUpdates(app).installIntent(apk, PhoneUpdates.Release("r", "0.1.500", 500, "normal", "", pkg)); fail() }
            catch (e: IllegalArgumentException) { assertEquals(why, e.message) }
        }
        refused("Update signature did not match")
        refused("No trusted release key matches this update", keyId = "someone-else")
        refused("Update checksum did not match", sha256 = "0".repeat(64))
    }

    @Test fun aCrashIsKeptWhileTheRelayIsPlainHttpAndAProblemReportIsNotSent() {
        pair(app, stand)
        val root = open()
        tap(root, "Send automatic crash reports")
        // App's handler records the crash: its class and code locations, not its message.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("a private detail"))
        val pending = File(app.filesDir, "pending-crash.json")
        val text = JSONObject(pending.readText()).getString("text")
        assertTrue(text.startsWith("IllegalStateException\n") && "private" !in text)
        // Reports travel only over https: against this relay the crash waits for a later start.
        assertFalse(Diagnostics(app).flush())
        assertTrue(pending.exists())
        tap(root, "Report a problem")
        shows("Send this report?")
        tap(dialog(), "Include the saved crash code locations"); tap(dialog(), "Send")
        until("not sent") { "Report not sent. Check pairing and the relay connection." in texts(root) }
        // Turning automatic reports off drops the saved crash.
        tap(root, "Send automatic crash reports")
        assertFalse(pending.exists())
    }
}
