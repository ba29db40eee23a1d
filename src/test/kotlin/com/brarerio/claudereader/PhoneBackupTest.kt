package com.brarerio.claudereader

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.relay.RelayStandIn

/** The phone's settings copy on the PC, against the relay and PC stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhoneBackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = RelayStandIn(File("stubs/sample.json"))
    private val prefs = pair(app, stand).also { E2E.keyB64 = stand.pc.pairingKey }
    private var reader: ServiceController<ReaderService>? = null

    @After fun stop() { reader?.destroy(); stand.close(); E2E.keyB64 = "" }

    /** PhoneBackup's own bookkeeping; "settled" once the offer after pairing was answered. */
    private fun own() = app.getSharedPreferences("phone-backup", Context.MODE_PRIVATE)

    @Test fun theReaderKeepsACopyOnThePcThatIsOfferedBackAfterPairingAgain() {
        own().edit().putBoolean("settled", true).commit()
        prefs.voice = "en-gb-x-test"
        prefs.setDraft("claude", "Sunday works")
        ReaderService.send(app, "start")
        reader = Robolectric.buildService(ReaderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until("the copy sent") { PhoneBackup.status(app).startsWith("Settings copy sent to the relay.") }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(PhoneBackup.status(app), settings.findViewById<TextView>(R.id.backupStatus)!!.text.toString())

        // Paired again as on a new phone, with no voice chosen: Save asks the PC, and the main
        // screen offers its copy.
        own().edit().clear().commit()
        settings.findViewById<android.view.View>(R.id.save)!!.performClick()
        prefs.voice = ""
        prefs.setDraft("claude", "")
        prefs.session = "trip-notes"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        until("the offer") { ShadowDialog.getLatestDialog()?.let { it.isShowing && "Restore from your PC?" in texts(it.window!!.decorView) } == true }
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Restore")
        until("restored") { ShadowToast.getTextOfLatestToast() == "Restored from your PC" }
        assertEquals("en-gb-x-test", prefs.voice)
        // The screen made again shows the restored draft, not what its reply box held.
        until("the draft") { main.get().findViewById<EditText>(R.id.replyText)!!.text.toString() == "Sunday works" }
        assertEquals("Sunday works", prefs.draft("claude"))
        assertTrue(PhoneBackup.settled(app))
    }

    @Test fun aCopyOverTheRelaysLimitLeavesOutTheCrewsCacheOrStaysOnThePhoneAndAnotherKeyOpensNone() {
        own().edit().putBoolean("settled", true).commit()
        // Random text does not shrink when zipped: 60,000 characters seal to more than SEALED_LIMIT.
        val noise = Base64.getEncoder().encodeToString(ByteArray(45_000).also { SecureRandom().nextBytes(it) })
        prefs.crewsJson = noise
        PhoneBackup.maybeSend(app, prefs, force = true)
        until("sent without the crews") { PhoneBackup.status(app).endsWith("The rebuildable crews cache was omitted. Pins, drafts and settings were kept.") }
        app.getSharedPreferences("pins", Context.MODE_PRIVATE).edit().putString("noise", noise).commit()
        PhoneBackup.maybeSend(app, prefs, force = true)
        until("too large") { PhoneBackup.status(app).startsWith("Phone settings are too large") }

        // Paired under another key, the phone can neither ask for the PC's copy nor read it.
        E2E.keyB64 = Base64.getEncoder().encodeToString(ByteArray(32))
        try { PhoneBackup.ask(prefs, 3_000); fail() }
        catch (e: IllegalStateException) { assertTrue(e.message!!.startsWith("The PC has not answered.")) }
    }
}
