package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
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
    private val prefs = pair(RuntimeEnvironment.getApplication(), stand)
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Runs after the activity is built, because Kotlin runs property initializers and init blocks
     * in declaration order.
     */
    init { E2E.keyB64 = stand.pc.pairingKey }

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    /**
     * Returns the latest alert only while it is showing with this title, and with this message
     * when one is given; otherwise it returns null, so the waits keep polling.
     */
    private fun alert(title: String, message: String? = null) = ShadowAlertDialog.getLatestAlertDialog()
        ?.takeIf { it.isShowing && shadowOf(it).title == title && (message == null || shadowOf(it).message == message) }

    @Test fun aWaitingConnectionRequestIsAllowedOnThePcOnce() {
        PcConnections.open(a, prefs)
        until("the list") { ShadowDialog.getLatestDialog()?.let { "Home crew (Gmail)" in texts(it.window!!.decorView) } == true }
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Home crew (Gmail)")
        until("the review") { alert("Allow Ada to read your newest emails?") != null }
        alert("Allow Ada to read your newest emails?")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the PC's answer") { alert("Connection request", "The PC accepted your choice.") != null }

        // The request waits no more, so the PC refuses a second choice: PcControl shows why and
        // hands nothing back.
        var ran = false
        // "c1" is the request allowed above, so the PC now refuses it and the callback must not
        // run.
        PcControl.call(a, prefs, "connections.decide", JSONObject().put("id", "c1").put("allow", false)) { ran = true }
        until("the refusal") { ShadowToast.getTextOfLatestToast() == "No such request is waiting." }
        assertFalse(ran)
    }
}
