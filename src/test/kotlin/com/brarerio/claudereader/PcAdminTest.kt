package com.brarerio.claudereader

import android.view.View
import android.view.WindowManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.relay.RelayStandIn

/** The PC admin screens of the main screen's menu, carried past their first page against the PC stand-in. */
@RunWith(RobolectricTestRunner::class)
class PcAdminTest {
    private val stand = RelayStandIn(File("stubs/sample.json"))
    private val a = run {
        pair(RuntimeEnvironment.getApplication(), stand)
        E2E.keyB64 = stand.pc.pairingKey
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun shows(text: String) =
        until(text) { ShadowDialog.getLatestDialog()?.isShowing == true && texts(dialog()).any { text in it } }

    /** Opens [entry] from the menu, then taps each label in turn once the screen shows it. */
    private fun walk(entry: String, vararg labels: String) {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        tap(dialog(), entry)
        for (label in labels) { shows(label); tap(dialog(), label) }
    }

    @Test fun aPaidPictureTheUserApprovesIsRefusedByAPcWithoutAPictureService() {
        walk("Paid pictures", "Review a seed packet label (\$0.04)", "Make it")
        // The approval reaches the PC with the price shown; it has no paid service, and the app says why.
        shows("This PC stand-in has no picture service, so nothing was made or paid.")
        // A request the PC sent without its id can still be refused.
        walk("Paid pictures", "Review a plant tag (\$0.02)", "Don't make it")
        shows("Refused. This choice makes no paid picture.")
    }

    @Test fun aPcUpdateIsDownloadedInstalledAndRolledBack() {
        walk("PC updates", "Download and check", "Update the PC now", "Update PC")
        shows("PC version: 1.5.0")
        tap(dialog(), "Roll back PC update"); shows("Roll back the PC?"); tap(dialog(), "Roll back")
        shows("PC version: 1.4.0")
    }

    @Test fun backupsStartWithARecoveryPhraseThenASnapshotIsRestoredAndUndone() {
        walk("PC backups", "Start local backups", "Start")
        shows("Write down your recovery phrase")
        // The phrase is shown once, kept off screenshots.
        assertTrue(ShadowDialog.getLatestDialog().window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        for (label in listOf("I wrote it down", "Take a local snapshot")) { shows(label); tap(dialog(), label) }
        shows("Local snapshot: ")
        tap(dialog(), texts(dialog()).first { it.startsWith("Local snapshot: ") })
        for (label in listOf("Restore PC", "Undo the last restore", "Undo restore")) { shows(label); tap(dialog(), label) }
        shows("Take a local snapshot")
        assertFalse("Undo the last restore" in texts(dialog()))
    }

    @Test fun gettingStartedLeadsOnToTheThreePageTour() {
        walk("Getting started")
        shows("Done: Connect an AI\n\nDone: Pair your phone\n\nTo do: Choose a crew\n\nTo do: Try a first job")
        tap(dialog(), "Phone tour"); shows("Next"); tap(dialog(), "Next")
        shows("2 of 3: Find a chat"); tap(dialog(), "Next")
        shows("3 of 3: Give a job")
        assertTrue("Done" in texts(dialog()))
    }
}
