package com.brarerio.claudereader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the chat screen and the reader read messages by: headers, authors, statuses, plans, lists, speech. */
class ChatRulesTest {
    private fun item(key: String = "m1", mine: Boolean = false, session: String = "s1", title: String = "", text: String = "",
                     md: String = "", kind: String = "", from: String = "", route: String = "", created: Long = 0) =
        ChatItem(key, mine, session, title, text, md, kind, from, route, created, 0, emptyList())

    @Test fun headerLinesTellWhoAMessageWentTo() {
        val src = "[Sent from the phone (PocketCrew app)]\n"
        assertEquals("sol" to src + "Hi", toLineOf(src + "[To: sol]\nHi"))
        assertNull(toLineOf("Hi\n[To: sol]"))
        assertEquals("brainstorm" to "[To: sol]\nGo", kindLineOf("[To: sol]\n[Collab: work brainstorm]\nGo"))
        assertEquals(src + "Go", withoutTo(src + "[To: sol]\n[Collab: chat]\nGo"))
        val mine = item(mine = true, text = "[To: sol]\nHi", created = PRIVATE_SINCE)
        assertEquals("gpt", privateOf(mine))
        assertEquals("", privateOf(mine.copy(created = PRIVATE_SINCE - 1)))
        assertEquals("claude", privateOf(item(route = """{"private":"claude"}""")))
        assertEquals("", privateOf(item(route = "")))
    }

    @Test fun authorsNoticesAndThumbsUp() {
        val notice = item(title = "PocketCrew", created = NOTICE_MARKED - 1)
        assertEquals("app", authorOf(notice))
        assertEquals("claude", authorOf(notice.copy(created = NOTICE_MARKED)))
        assertEquals("sol", authorOf(item(title = "Sol · Notes")))
        assertEquals("claude", authorOf(item(title = "Sol · Notes", from = "claude")))
        val question = item(key = "m1", text = "Plan?")
        val answer = item(key = "r1", mine = true, text = "Yes")
        val (rows, thumbs) = foldThumbs(listOf(question, answer, item(key = "r2", mine = true, text = "[[thumb m1]]"),
            item(key = "m2", title = "Sol · Notes", text = "👍🏽!")))
        assertEquals(listOf("m1", "r1"), rows.map { it.key })
        assertEquals(mapOf("m1" to listOf("me"), "r1" to listOf("sol")), thumbs)
    }

    @Test fun statusLinesUnderMyMessages() {
        val list = listOf(StatusIn("a", true, delivered = true), StatusIn("x", false, author = "claude"),
            StatusIn("b", true, delivered = true), StatusIn("c", true, delivered = true), StatusIn("e", true),
            StatusIn("d", true, sending = true))
        val names = mapOf("claude" to "Claude", "gpt" to "GPT")
        assertEquals(mapOf("a" to "answered · GPT had nothing to add", "b" to "Claude is writing",
            "c" to "waiting behind another turn", "e" to "sent", "d" to "sending…"),
            messageStatuses(list, true, "Claude is writing", listOf("claude", "gpt")) { names.getValue(it) })
        assertEquals(mapOf("p" to "typed at the PC"),
            messageStatuses(listOf(StatusIn("p", true, pc = true)), false, "", listOf("claude")) { it })
    }

    @Test fun thePlanningStageComesFromTheNewestCrewPosts() {
        fun post(md: String, kind: String = "group-claude") = item(kind = kind, md = md)
        val card = post("Two questions.\n[[plan]] {\"round\":2,\"of\":4,\"planner\":\"Astra\"}")
        assertEquals(Planning.State("", "reading"), Planning.stateOf(listOf(item(mine = true, kind = "group-claude"))))
        assertEquals(Planning.State("Astra", "questions", 2, 4), Planning.stateOf(listOf(card)))
        assertEquals(Planning.State("Astra", "order"), Planning.stateOf(listOf(card, post("Fable is writing the work order from this plan"))))
        assertEquals(Planning.State("GPT 6.2 Astra", "plan"), Planning.stateOf(listOf(post("**Plan · Garden**\nSteps", "group-sol"))))
        assertTrue(Planning.soloActive(listOf(card)))
        assertFalse(Planning.soloActive(listOf(card, post("Planning stopped."))))
        assertFalse(Planning.soloActive(listOf(card.copy(session = "group-general"))))
    }

    @Test fun aNumberedListSplitsIntoQuestionOptionsAndTheRest() {
        assertEquals(Ask.Parsed("Which colour?", listOf("Red", "Blue."), "Let me know."),
            Ask.parse("Which colour? 1. Red, or 2) Blue. Let me know."))
        assertEquals(listOf("Up (see 2) here", "Down"), Ask.parse("Pick one: 1. Up (see 2) here 2. Down").options)
        assertEquals(Ask.Parsed("Chapter 20. Then 1. read it", emptyList(), ""), Ask.parse("Chapter 20. Then 1. read it"))
        assertTrue(Ask.repeatsCard(listOf("Red paint", "Blue paint"), listOf(listOf("1) red paint!", "2) Blue paint"))))
        assertFalse(Ask.repeatsCard(listOf("Red paint", "Blue paint"), listOf(listOf("Red paint", "Green wall"))))
    }

    @Test fun speechIsCutAtTheLatestGoodBreakAndVoicedByItsSender() {
        assertEquals(listOf("Hello", "there.", "Bye now"), splitForSpeech("Hello there. Bye now", 10))
        assertEquals(listOf("Line one", "second.", "More"), splitForSpeech("Line one\nsecond. More", 12))
        assertEquals(listOf("abcd", "efgh", "ij"), splitForSpeech("abcdefghij", 4))
        assertEquals(listOf("minute", "minute", "2 minutes", "hour", "2 hours"), listOf(59L, 119L, 120L, 3600L, 7200L).map(::humanDuration))
        val end = Message(1, "s1", "Sol · Notes", "Done", 0, kind = "mode-end", route = """{"member":"claude"}""")
        assertEquals("claude", voiceSender(end))
        assertEquals("gpt", voiceSender(end.copy(route = """{"member":"sol"}""", title = "")))
        assertEquals("gpt", voiceSender(end.copy(kind = "")))
    }

    @Test fun aCrewRouteHoldsOnlyForItsOwnSession() {
        val packed = CrewRoute.pack("hi", """{"crew":"c","run":"r","session":"s1"}""")
        assertEquals("hi", CrewRoute.forSession(packed, "s1").first)
        assertEquals("(Invalid crew message)" to "", CrewRoute.forSession(packed, "s2"))
        assertEquals("(Invalid crew message)" to "", CrewRoute.unpack(CrewRoute.pack("hi", """{"crew":"c","session":"s1"}""")))
        assertEquals("plain" to "", CrewRoute.forSession("plain", "s2"))
    }

    @Test fun pinnableSentences() {
        assertEquals(listOf("1. Ask Dr. Smith.", "He knows.", "Done!"), sentencesOf("1.\n- **Ask** Dr. Smith. He knows.\n> Done!"))
    }
}
