package com.brarerio.claudereader

import android.widget.EditText
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.relay.RelayStandIn

/** The crew gallery, shared crews and adding an AI, from the main menu, on the PC stand-in's own gallery and sharing. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = RelayStandIn(File("stubs/sample.json"))
    private val a by lazy { mainScreen(app, stand).get() }

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    private fun crew(id: String) = until(id) { CrewConfig.all(Prefs(app)).any { it.optString("id") == id } }

    @Test fun aCrewFromTheGalleryIsInstalledOnThePc() {
        a.pick("Menu", "Find crews"); press("Garden crew by Grace (reviewed)")
        shows("Rating 4.5 (2)"); press("Install on the PC"); press("Install")
        shows("Added to your PC.")
        crew("garden-crew")
    }

    @Test fun anInviteJoinsASharedCrewWhoseVersionIsUsed() {
        a.pick("Menu", "Shared crews"); press("Join with an invite")
        views(dialog()).filterIsInstance<EditText>().single().setText("book-club-5d21")
        press("Continue"); press("Join")
        shows("Book club (reader)"); press("Book club (reader)"); press("Check and review version")
        shows("Sent by grace-9p2x."); press("Use this version"); press("Use version")
        crew("book-club")
    }

    @Test fun anAiSignedInOnThePcIsAdded() {
        a.pick("Menu", "Your AIs")
        val page = dialog()
        until("the AIs") { "Add an AI" in texts(page) }
        tap(page, "Add an AI"); press("Codex"); press("Check and add")
        toasted("The PC checked and added Codex")
        until("Codex listed") { "Codex" in texts(page) }
    }
}
