package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class PcControlTest {
    private val stand = RelayStandIn(File("stubs/sample.json"))
    private val prefs = Prefs(RuntimeEnvironment.getApplication())
        .apply { url = stand.url; key = stand.key; replyKey = stand.replyKey }
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()

    init { E2E.keyB64 = stand.pc.pairingKey }

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    private fun <T> until(what: String, get: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(25)
        }
        fail("never: $what"); throw AssertionError()
    }

    private fun View.withText(t: String): View? = if (this is TextView && text.toString() == t) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(t) } }

    private fun alert(title: String) = ShadowAlertDialog.getLatestAlertDialog()
        ?.takeIf { it.isShowing && shadowOf(it).title.toString() == title }

    @Test fun aWaitingConnectionRequestIsAllowedOnThePcOnce() {
        PcConnections.open(a, prefs)
        var row = until("the list") { ShadowDialog.getLatestDialog()?.window?.decorView?.withText("Home crew (Gmail)") }
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        until("the review") { alert("Allow lead to read your newest emails?") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the PC's answer") { alert("Connection request")?.takeIf { shadowOf(it).message == "The PC accepted your choice." } }

        // The request waits no more, so the PC refuses a second choice: PcControl shows why and
        // hands nothing back.
        var ran = false
        PcControl.call(a, prefs, "connections.decide", JSONObject().put("id", "c1").put("allow", false)) { ran = true }
        until("the refusal") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "No such request is waiting." } }
        assertFalse(ran)
    }
}
