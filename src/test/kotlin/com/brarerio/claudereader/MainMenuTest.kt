package com.brarerio.claudereader

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.relay.RelayStandIn

/** The main screen's menu, crew picker and intents open the other screens, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val app = RuntimeEnvironment.getApplication()
    private var stand = RelayStandIn(File("stubs/sample.json"))
    private val crewFile = """{"recipe": {"name": "Garden crew", "version": "1.0.0", "jobs": [{"id": "lead", "name": "Ada"}]}}"""

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    private fun start(intent: Intent? = null) = mainScreen(app, stand, intent)

    @Test fun theMenuOpensTheScreensOfThePc() {
        val a = start().get()
        for ((label, seen) in listOf("Your AIs" to "Writing", "Connection requests" to "Home crew (Gmail)",
                "Paid pictures" to "\$0.04 used of \$5.00", "PC updates" to "PC version: 1.4.0", "PC backups" to "D:/Backups/PocketCrew",
                "Getting started" to "Done: Connect an AI")) {
            a.pick("Menu", label)
            shows(seen)
        }
        a.pick("Menu", "Find crews"); shows("Garden crew by Grace (reviewed)")
        a.pick("Menu", "Shared crews"); shows("Your sharing ID: ada-4k7m")
        a.pick("Menu", "Settings")
        assertEquals(ComponentName(app, SettingsActivity::class.java), shadowOf(a).nextStartedActivity.component)
    }

    @Test fun theCrewPickerSwitchesCrewsAndOpensWhatACrewHas() {
        val a = start().get()
        a.pick("Crews", "Home crew")
        assertEquals("home", Prefs(app).selectedCrew)
        a.pick("Crews", "Crew screens"); shows("To do")
        a.pick("Crews", "Tools and automations"); shows("Tools and automations")
        a.pick("Crews", "Set up this crew"); shows("Home crew")
        for ((label, screen) in listOf("Share this crew" to "share-reading", "Remove this crew" to "remove-reading",
                "Removed crews" to "removed-reading")) {
            a.pick("Crews", label)
            assertEquals(screen, CrewInstaller.lastScreen)
        }
        Prefs(app).view = "ai:gemini"
        a.pick("Crews", "Use this crew's skills with Gemini"); shows("Use Home crew's skills with Gemini?")
    }

    @Test fun aSharedCrewFileOpensTheInstallerAndOutlivesARotation() {
        val file = File(app.cacheDir, "garden.pcrew").apply { writeText(crewFile) }
        val c = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        until("the preview") { CrewInstaller.lastScreen == "install" }
        // Android rebuilds the screen with the intent it was left with, which no longer holds the file.
        val saved = Bundle()
        c.pause().saveInstanceState(saved).stop().destroy()
        CrewInstaller.lastScreen = ""
        val again = Robolectric.buildActivity(MainActivity::class.java, c.get().intent).setup(saved)
        assertEquals(Uri.fromFile(file), CrewInstaller.pendingShare(again.get()))
        until("the preview again") { CrewInstaller.lastScreen == "install" }
        again.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "not a crew"))
        toasted("That is not a crew file")
    }

    @Test fun aPcNoticeOpensTheConnectionRequests() {
        val c = start(Intent().putExtra(PcNotices.OPEN_REQUESTS, true))
        shows("Home crew (Gmail)")
        ShadowDialog.getLatestDialog().dismiss()
        c.newIntent(Intent().putExtra(PcNotices.OPEN_REQUESTS, true))
        shows("Home crew (Gmail)")
    }

    @Test fun theFirstStartOffersCrewSetupAndAsksForTheBackup() {
        stand.close()
        val sample = JSONObject(File("stubs/sample.json").readText())
        sample.getJSONObject("pc").getJSONObject("status").put("setupFirstUse", JSONObject())
        stand = RelayStandIn(File.createTempFile("first-use", ".json").apply { deleteOnExit(); writeText(sample.toString()) })
        PhoneBackup::class.java.getDeclaredField("askedThisRun").apply { isAccessible = true }.set(null, false)
        start()
        shows("Home crew")
        until("the PC answered the backup offer") { PhoneBackup.settled(app) }
    }
}
