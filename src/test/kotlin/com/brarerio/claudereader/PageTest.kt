package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * A plain Activity hosts the dialogs; none of these tests builds the main screen.
     */
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After fun stop() { E2E.keyB64 = "" }

    private val Dialog.root get() = window!!.decorView

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun yourAisListsTheAisOfThePcAndAnEditIsSavedThere() {
        RelayStandIn(File("stubs/sample.json")).use { stand ->
            val prefs = pair(RuntimeEnvironment.getApplication(), stand)
            YourAis.open(a, prefs)
            val list = ShadowDialog.getLatestDialog()
            // The list dialog stays open under the edit page, so later waits read its refreshed
            // text.
            until("the AIs") { "Good at: Writing\nNot good at: nothing listed" in texts(list.root) }
            tap(list.root, "Claude")
            val edit = ShadowDialog.getLatestDialog()
            // The first EditText gets two lines, which the list then shows joined as "Writing;
            // Maths".
            views(edit.root).filterIsInstance<EditText>().first().setText("Writing\nMaths")
            tap(edit.root, "Save")
            // The PC saved it; the edit page closed and the list shows the new lines.
            until("saved") { !edit.isShowing && "Good at: Writing; Maths\nNot good at: nothing listed" in texts(list.root) }
            tap(list.root, "Claude")
            val again = ShadowDialog.getLatestDialog()
            // This resets Claude's lists on the PC, so the list shows only "Writing" again.
            tap(again.root, "Go back to the starting lists")
            until("the starting lists") { !again.isShowing && "Good at: Writing\nNot good at: nothing listed" in texts(list.root) }
        }
    }

    @Test fun thePlanningSheetSendsItsPicksOrCancels() {
        var sent = ""
        var cancels = 0
        // The sheet takes a send callback that receives a line and a cancel callback that receives
        // nothing.
        val d = Planning.sheet(a, { sent = it }, { cancels++ })
        tap(d.root, "Send")
        idle()
        assertFalse(d.isShowing)
        // Sending untouched picks must produce the same line that startLine builds from the
        // arguments given here, and must not count as a cancel.
        assertEquals(Planning.startLine("fable", "standard", false, true), sent)
        assertEquals(0, cancels)
        tap(Planning.sheet(a, { sent = "again" }, { cancels++ }).root, "Cancel")
        idle()
        assertEquals(1, cancels)
    }

    @Test fun openCallsItsTabBackAtOnceThenOnEachOtherTab() {
        val calls = mutableListOf<String>()
        var seen: Page.Built? = null
        // The builder is called at once for the starting tab 1, with the same Built that open
        // returns.
        val built = Page.open(a, "Search", listOf("This chat", "All chats"), 1,
            onClose = { calls += "close" }, onCanceled = { calls += "cancel" }) { i, b -> calls += "tab $i"; seen = b }
        assertEquals(listOf("tab 1"), calls)
        assertSame(built, seen)
        assertTrue(built.dialog.isShowing)
        tap(built.dialog.root, "All chats")
        tap(built.dialog.root, "This chat")
        views(built.dialog.root).first { it.contentDescription == "Back" }.performClick()
        idle()
        // Tapping "All chats", the tab already shown, adds no call; "This chat" adds "tab 0"; Back
        // gives "cancel" and then "close".
        assertEquals(listOf("tab 1", "tab 0", "cancel", "close"), calls)
    }

    @Test fun arrangedTabsMoveAcrossTheMoreLineAndStopAtTheEnds() {
        var result: Pair<List<String>, Set<String>>? = null
        Sheets.arrangeTabs(a, listOf("claude" to "Claude", "sol" to "Sol", "group" to "Group"), setOf("group")) { order, more ->
            result = order to more
        }
        val d = ShadowDialog.getLatestDialog()
        // Climbs from the label's TextView to the nearest ancestor with a tag, which is the view
        // that takes the move actions.
        fun move(label: String, action: Int) {
            var v: View = views(d.root).first { it is TextView && it.text.toString() == label }
            while (v.tag == null) v = v.parent as View
            assertTrue(v.performAccessibilityAction(action, null))
        }
        move("Claude", R.id.tabMoveUp)      // already first
        move("Sol", R.id.tabMoveDown)       // under the line
        move("Group", R.id.tabMoveDown)     // already last
        move("Group", R.id.tabMoveUp)
        move("Group", R.id.tabMoveUp)       // out of More
        d.dismiss()
        idle()
        // Traced: claude, sol, line, group; Sol down gives claude, line, sol, group; Group up
        // twice gives claude, group, line, sol. Each move passes one slot, and the line counts as
        // a slot.
        assertEquals(listOf("claude", "group", "sol") to setOf("sol"), result)
    }
}
