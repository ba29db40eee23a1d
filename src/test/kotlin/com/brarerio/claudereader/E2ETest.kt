package com.brarerio.claudereader

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2ETest {
    @After fun off() { E2E.keyB64 = "" }

    @Test fun sealedTextAndRepliesOpenOnlyUnderTheirKey() {
        E2E.keyB64 = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8="
        val sealed = E2E.encryptText("hello")
        assertTrue(sealed.startsWith("e1:"))
        assertEquals("hello", E2E.decryptText(sealed))
        assertEquals("hi", E2E.decryptReply("s1", E2E.encryptReply("s1", "hi")))
        // A reply sealed for another session fails its tag check.
        assertNotEquals("hi", E2E.decryptReply("s2", E2E.encryptReply("s1", "hi")))
        // With a key set, plain text is not shown as if it were sealed.
        assertNotEquals("plain", E2E.decryptText("plain"))
        // A link sealed for one kind does not open as another.
        val link = E2E.sealLink("pair", org.json.JSONObject().put("a", 1))!!
        assertEquals(1, E2E.openLink("pair", link)!!.getInt("a"))
        assertNull(E2E.openLink("other", link))
    }

    @Test fun withoutAKeyTextPassesThrough() {
        assertEquals("plain", E2E.encryptText("plain"))
        assertEquals("plain", E2E.decryptText("plain"))
    }
}
