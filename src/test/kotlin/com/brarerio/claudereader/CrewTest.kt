package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class CrewTest {
    /** The sample PC, its home crew missing the Notes skill of its lead's job. */
    private val file = File.createTempFile("crew-pc", ".json").apply {
        val pc = JSONObject(File("stubs/sample.json").readText())
        pc.getJSONObject("pc").getJSONObject("setup").getJSONObject("views").getJSONObject("home")
            .put("readiness", JSONObject("""{"modes": [{"mode": "answer", "status": "needs-setup", "rows": [{"id": "skill",
                "label": "Notes skill", "job": "lead", "required": true, "status": "missing",
                "checks": {"installed": "missing"}, "fix": {"operation": "skills", "target": "notes"}}]}]}"""))
            .put("skills", JSONArray("""[{"id": "lead", "name": "Ada", "skills": [{"id": "notes", "name": "Notes",
                "say": "Keeps notes", "when": "", "revision": 1,
                "crew": {"name": "Notes", "say": "Keeps notes", "when": "", "text": "Write it down."}}]}]"""))
        writeText(pc.toString())
    }
    private val stand = RelayStandIn(file)
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = Prefs(a).apply { url = stand.url; key = stand.key; replyKey = stand.replyKey }

    init { E2E.keyB64 = stand.pc.pairingKey }

    @After fun stop() { stand.close(); E2E.keyB64 = ""; file.delete() }

    /** Waits, running the UI thread, for a view in the top showing dialog that says [words]. */
    private fun await(words: String): View {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val top = ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)
            top?.window?.decorView?.let(::views)?.firstOrNull {
                (it as? TextView)?.text?.toString() == words || it.contentDescription?.toString() == words
            }?.let { return it }
            check(System.currentTimeMillis() < end) { "\"$words\" never showed" }
            Thread.sleep(50)
        }
    }

    /** Taps the row or button that says [words]. */
    private fun tap(words: String) = generateSequence(await(words)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    @Test fun finishSetupFixOpensTheSkillsWhereAMissingSkillComesBackAndAnEditIsSaved() {
        CrewSetup.open(a, prefs, "home", "needs")
        tap("Fix: Notes skill")
        await("Missing on this PC \u00b7 Keeps notes")
        tap("Get Notes")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("Notes is back as the crew made it.")
        tap("Notes")
        val text = (await("The text of Notes") as SkillTextEditor)
        assertEquals("Write it down.", text.value())
        text.setText("Write it down, with the date.")
        tap("Save")
        await("Saved Notes.")
        await("Changed by you \u00b7 Keeps notes")
        // Back in Finish setup, the readiness the PC works out again has the skill.
        tap("Back"); tap("Crew"); tap("Finish setup")
        await("Ready for General")
    }

    @Test fun aCrewFileIsPreviewedThenInstalledThroughTheBuilder() {
        val crew = JSONObject().put("recipe", JSONObject().put("name", "Garden crew").put("version", "1.0.0")
            .put("jobs", JSONArray().put(JSONObject().put("id", "planner").put("name", "Planner").put("role", "Plans the beds"))))
        CrewInstaller.openText(a, prefs, crew.toString(), "garden.pcrew")
        await("Garden crew 1.0.0")
        await("\u2022 Planner: Plans the beds")
        tap("Install")
        await("Setup \u00b7 Garden crew")
        assertTrue(CrewConfig.all(prefs).any { it.getJSONObject("recipe").optString("name") == "Garden crew" && it.optString("id") == "garden-crew" })
    }
}
