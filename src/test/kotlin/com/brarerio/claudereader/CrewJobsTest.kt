package com.brarerio.claudereader

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.relay.RelayStandIn

/** What the crew picker, the menu and crew setup open for a crew, done on the PC stand-in. */
@RunWith(RobolectricTestRunner::class)
class CrewJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = RelayStandIn(File("stubs/sample.json"))
    /** The main screen with the home crew picked. */
    private val a by lazy { mainScreen(app, stand).get().apply { pick("Crews", "Home crew") } }

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    private fun tick(label: String) = around(dialog(), label) { it is CheckBox }.performClick()

    private fun setup(tab: String) = a.pick("Crews", "Set up this crew").let { press(tab); dialog() }

    @Test fun setupSendsATryOutAndSavesTheDetails() {
        setup("Try it"); shows("Send the task")
        // The button waits while the crew list still loads beside the crew, so it is tapped until the try-out runs.
        until("No answer from Ada") { texts(dialog()).any { "No answer from Ada" in it }.also { if (!it) tap(dialog(), "Send the task") } }
        press("Your details"); shows("Your name or business name (needed)")
        views(dialog()).filterIsInstance<EditText>().single().setText("Ada's house")
        press("Save details"); shows("Saved privately for Home crew.")
    }

    @Test fun aJobGetsAnAiAndGeminiUsesTheCrewsSkills() {
        val page = setup("Your AIs")
        until("the jobs") { "No AI picked yet" in texts(page) }
        tap(page, "Ada (lead)"); shows("No AI does this job yet.")
        views(dialog()).filterIsInstance<Spinner>().single().setSelection(1)
        shows("\u2713 Has everything this job needs")
        tap(page, "Crew"); tap(page, "Your AIs")
        until("the AI") { "Done by Claude" in texts(page) }
        Prefs(app).view = "ai:gemini"
        a.pick("Crews", "Use this crew's skills with Gemini"); press("Use 1 skill")
        toasted("Gemini uses 1 skill in this crew.")
    }

    @Test fun finishSetupDownloadsAnExtraAndTurnsItOn() {
        setup("Finish setup"); shows("Not downloaded.")
        tick("I accept the CC BY 4.0 licence of these voices"); press("Download Offline voices (120 MB)")
        shows("Downloaded. Turn it on for this crew to use it.")
        tick("I accept the CC BY 4.0 licence of these voices"); press("Turn on Offline voices")
        shows("Ready. Offline voices is turned on for this crew.")
    }

    @Test fun theOwnerReadsTheInstructionsAndAllowsTheCrew() {
        setup("Finish setup"); shows("Claude, GPT and Gemini need your yes to run this crew")
        press("Fix"); shows("Its instructions (2 files)")
        tick("I read these instructions and I trust this crew on this PC"); press("Allow")
        toasted("Claude, GPT and Gemini can run Home crew now")
        shows("Ready for General")
    }

    @Test fun aNewerFileOfTheCrewUpdatesItAndTheUpdateIsUndone() {
        val home = JSONObject(File("stubs/sample.json").readText()).getJSONObject("pc").getJSONObject("setup")
            .getJSONObject("packages").getJSONObject("home")
        home.getJSONObject("recipe").put("version", "1.1.0").getJSONArray("jobs").getJSONObject(0).put("role", "Runs the home and garden")
        val file = File(app.cacheDir, "home.pcrew").apply { writeText(home.toString()) }
        mainScreen(app, stand, Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        shows("You have Home crew 1.0.0. This file is a newer version.")
        press("Update to 1.1.0"); shows("Ada: role")
        press("Update"); shows("Home crew is now 1.1.0.")
        press("Undo this update"); shows("Goes back from 1.1.0 to 1.0.0.")
        press("Undo update"); shows("Home crew is back to 1.0.0.")
    }

    @Test fun theCrewIsCopiedAsAFileRemovedAndAddedBack() {
        a.pick("Crews", "Share this crew"); shows("\u2022 ada@example.org")
        tick("I checked these and they are fine to share"); press("Copy")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals("Home crew", JSONObject(clip.toString()).getJSONObject("recipe").getString("name"))
        a.pick("Crews", "Remove this crew"); shows("The crew only"); press("Remove"); shows("Home crew removed")
        until("the crew gone") { CrewConfig.all(Prefs(app)).none { it.optString("id") == "home" } }
        a.pick("Crews", "Removed crews"); press("Home crew")
        until("the crew back") { CrewConfig.all(Prefs(app)).any { it.optString("id") == "home" } }
    }

    @Test fun aCrewScreenIsSavedOnThePcAndRefreshed() {
        a.pick("Menu", "Crew screens"); press("To do")
        tick("Buy seeds"); press("Save"); toasted("Sent to the PC")
        val sent = ShadowDialog.getLatestDialog() as AlertDialog
        sent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        until("the saved screen") { ShadowDialog.getLatestDialog() !== sent && (around(dialog(), "Buy seeds") { it is CheckBox } as CheckBox).isChecked }
    }

    @Test fun aManualTriggerRunsOnThePc() {
        a.pick("Crews", "Tools and automations"); shows("morning (manual)")
        press("Run morning"); shows("Sent. Refresh automations after the PC processes it.")
        press("Refresh automations"); shows("morning: ready")
    }
}
