/*
 * Checks the functions that place a message in a view: aiKind, inView and modeFor. They work from
 * the session id and the kind and title strings passed in the order shown.
 */
package com.brarerio.claudereader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModesTest {
    @Test fun localAiMessagesLiveOnlyInTheirOwnView() {
        // A session id shaped "ai-<kind>-<hex>" yields "my-bot" as its kind. Such a session
        // appears only in the "ai:my-bot" view.
        val s = "ai-my-bot-0123456789abcdef"
        assertEquals("my-bot", aiKind(s))
        assertTrue(inView("ai:my-bot", false, "", "", s))
        assertFalse(inView("claude", false, "", "", s))
        assertEquals("ai:my-bot", modeFor(s, ""))
    }

    @Test fun crewViewsSplitByTitleAndDropGroupRounds() {
        // A title beginning "Sol" goes to the sol view, while the title "PocketCrew" stays in the
        // claude view unless the kind is "notice".
        assertTrue(inView("sol", false, "", "Sol · x", "s"))
        assertFalse(inView("claude", false, "", "Sol · x", "s"))
        assertTrue(inView("claude", false, "", "PocketCrew", "s"))
        assertTrue(inView("sol", false, "notice", "PocketCrew", "s"))
        assertFalse(inView("claude", false, "between", "x", "s"))
        assertTrue(inView("group", false, "group-sol", "x", "s"))
        // A group chat started on the phone is a collab- session, whatever its messages' kind.
        assertEquals("group", modeFor("collab-1", "x"))
        assertTrue(inView("group", false, "", "x", "collab-1"))
        assertFalse(inView("claude", false, "", "x", "collab-1"))
        // With the flag true, a "between" message is kept out of even the "between" view.
        assertFalse(inView("between", true, "between", "x", "s"))
    }
}
