/*
 * Drives SettingsActivity under Robolectric against a RelayStandIn loaded from stubs/sample.json,
 * and checks what saving writes to Prefs and the relay, which screens and system settings its
 * buttons open, and how voice, speed and picture bars map to saved values. Each call to open
 * builds a new activity that reads the current Prefs, so values written straight to Prefs show up
 * on the next open. Tests that need the relay call pair first. Static state that a test changes,
 * such as the E2E key and Pal.dark, is set back afterwards.
 */
package com.brarerio.claudereader

import android.content.ComponentName
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.relay.RelayStandIn

/** The settings screen against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = RelayStandIn(File("stubs/sample.json"))

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    /**
     * setup runs the activity through create, start and resume, so its views are filled before a
     * test reads them.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun <T : android.view.View> SettingsActivity.v(id: Int): T = findViewById<T>(id)!!
    private fun SettingsActivity.click(id: Int) = v<android.view.View>(id).performClick()

    @Test fun aPairingTextFillsTheRelayAndKeysAndSaveStartsTheApp() {
        pair(app, stand)
        // Blanks the three keys after pairing, so only the pasted text can supply them.
        Prefs(app).apply { key = ""; replyKey = ""; e2eKey = "" }
        val a = open()
        a.v<EditText>(R.id.url).setText(JSONObject().put("url", stand.url).put("key", stand.key)
            .put("replyKey", stand.replyKey).put("e2eKey", stand.pc.pairingKey).toString())
        // The pairing text is split into the fields as soon as it is pasted, and the address field
        // is left holding only the relay URL.
        assertEquals(stand.url, a.v<EditText>(R.id.url).text.toString())
        a.click(R.id.save)
        val p = Prefs(app)
        assertEquals(listOf(stand.url, stand.key, stand.replyKey, stand.pc.pairingKey), listOf(p.url, p.key, p.replyKey, p.e2eKey))
        assertTrue(p.configured && E2E.on && a.isFinishing)
        // Saving a complete pairing also starts ReaderService.
        assertEquals(ComponentName(app, ReaderService::class.java), shadowOf(app).nextStartedService.component)
        // Pairing re-arms the backup offer: the PC, asked, has no copy, so it is settled.
        until("the PC answered the backup offer") { PhoneBackup.settled(app) }
    }

    @Test fun savingWithAnEmptyKeyLeavesTheAppUnconfiguredAndSaysSo() {
        val a = open()
        a.v<EditText>(R.id.url).setText(stand.url)
        a.click(R.id.save)
        // With no key, saving neither configures the app nor closes the screen.
        assertFalse(Prefs(app).configured || a.isFinishing)
        assertEquals("Enter the reader key", ShadowToast.getTextOfLatestToast())
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An unconfigured app sends a newly started main screen straight back to settings.
        assertEquals(ComponentName(app, SettingsActivity::class.java), shadowOf(next).nextStartedActivity.component)
    }

    @Test fun voicesAndSpeedAreTriedThenSavedAndDarkModeTurnsAtOnce() {
        ShadowTextToSpeech.addVoice(Voice("en-gb-x-test", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val a = open()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The screen's speech engine must finish init with SUCCESS before the voice list and
        // preview work.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        a.v<Spinner>(R.id.voice).setSelection(1)
        a.v<SeekBar>(R.id.speed).progress = 10
        a.click(R.id.preview)
        assertEquals("Messages will sound like this.", tts.lastSpokenText)
        assertEquals("en-gb-x-test", tts.currentVoice.name)
        a.v<SeekBar>(R.id.pictureRoom).progress = 9
        a.click(R.id.save)
        val p = Prefs(app)
        // Bar positions map to saved values: speed progress 10 saves 1.5 and picture room progress
        // 9 saves 1000 MB.
        assertEquals(listOf("en-gb-x-test", "1.5", "1000"), listOf(p.voice, p.speed.toString(), p.pictureMb.toString()))
        // Reopened at the bars' lowest values, their notes are written.
        Prefs(app).apply { speed = 0.5f; pictureMb = 100 }
        open().apply { assertEquals(listOf("Speed 0.5×", "Keep up to 100 MB of received pictures on this phone; the oldest go first."),
            listOf(v<TextView>(R.id.speedLabel).text.toString(), v<TextView>(R.id.pictureRoomNote).text.toString())) }
        open().click(R.id.darkMode)
        assertTrue(Prefs(app).dark && Pal.dark)
        // Pal.dark is static, so it is set back so that later tests do not start in dark mode.
        Pal.dark = false
    }

    @Test fun retentionAndThePcsTurnRulesReachTheRelay() {
        pair(app, stand)
        val a = open()
        val days = a.v<EditText>(R.id.retention)
        // The field shows the relay's current retention, 30 days, once it has loaded; editing
        // before that could be overwritten.
        until("the relay's retention") { days.text.toString() == "30" }
        a.v<CompoundButton>(R.id.pcTalkNow).isChecked = true
        a.v<CompoundButton>(R.id.pcReadNow).isChecked = false
        days.setText("7")
        a.click(R.id.save)
        val relay = Relay(stand.url, stand.key)
        until("retention 7") { relay.retention() == 7 }
        // Checking "talk now" saves an idle time of 0 and unchecking "read now" saves read_now
        // false in the relay's presence record.
        until("idle 0, not read at once") { relay.presence(emptyMap()).let { it.getInt("idle") == 0 && !it.getBoolean("read_now") } }
    }

    @Test fun theOtherScreensOpenFromSettings() {
        pair(app, stand)
        val a = open()
        a.click(R.id.maintenance)
        assertEquals(ComponentName(app, MaintenanceActivity::class.java), shadowOf(a).nextStartedActivity.component)
        // Each ding button opens the system notification settings for its own channel.
        for ((id, channel) in listOf(R.id.dingSound to "message_alert", R.id.solDingSound to "message_alert_sol")) {
            a.click(id)
            val sound = shadowOf(a).nextStartedActivity
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, sound.action)
            assertEquals(channel, sound.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        }
        a.click(R.id.battery)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.click(R.id.pcPermissions)
        until("the requests sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The permissions button opens a sheet that lists the relay's crews.
        assertTrue("Home crew (Gmail)" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        a.click(R.id.restoreBackup)
        // The restore button asks the PC and reports that it has no copy.
        until("the PC's answer") { ShadowToast.getTextOfLatestToast() == "Your PC has no copy of this phone's settings yet." }
    }
}
