/*
 * What the screen tests share: pairing the app with the relay stand-in, running the main looper
 * while background threads work, starting the main screen, and reading and tapping what a screen or sheet shows.
 */
package com.brarerio.claudereader

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.relay.RelayStandIn

/** Sets the relay and keys as pairing does; Handover, which keeps the first app it met, is pointed here too. */
fun pair(app: Application, stand: RelayStandIn): Prefs {
    val c = Handover::class.java
    c.getDeclaredField("app").apply { isAccessible = true }.set(null, app)
    val prefs = Prefs(app).apply { url = stand.url; key = stand.key; replyKey = stand.replyKey; e2eKey = stand.pc.pairingKey }
    val lazy = c.getDeclaredField("prefs\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, prefs)
    return prefs
}

/** Runs the main looper until [ok], while the background threads work. */
fun until(what: String, ok: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ok()) return
        Thread.sleep(25)
    }
    fail("never: $what")
}

fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The nearest view around the text [label] that [takes] a touch: the row or button that shows it. */
fun around(root: View, label: String, takes: (View) -> Boolean): View {
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == label -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var v: View? = find(root) ?: throw AssertionError("no $label in ${texts(root)}")
    while (v != null && !takes(v)) v = v.parent as? View
    return v!!
}

/** Taps the row or button that shows [label]. */
fun tap(root: View, label: String) { around(root, label) { it.isClickable }.performClick() }

/** Starts the main screen paired with [stand], with [intent], and waits for the PC's crews. */
fun mainScreen(app: Application, stand: RelayStandIn, intent: Intent? = null): ActivityController<MainActivity> {
    val prefs = pair(app, stand)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
        until("the PC's crews") { CrewConfig.all(prefs).isNotEmpty() }
    }
}

/** The window of the dialog shown last. */
fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

fun shows(text: String) = until(text) { ShadowDialog.getLatestDialog()?.isShowing == true && texts(dialog()).any { text in it } }

fun toasted(text: String) = until(text) { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

/** Taps the main screen's bar button described as [button], then [label] in what it opened. */
fun MainActivity.pick(button: String, label: String) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, button, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    found.single().performClick()
    tap(dialog(), label)
}

/** Waits for [label] in the dialog shown last, then taps it there. */
fun press(label: String) { shows(label); tap(dialog(), label) }
