/*
 * What the screen tests share: pairing the app with the relay stand-in, running the main looper
 * while background threads work, and reading and tapping what a screen or sheet shows.
 */
package com.brarerio.claudereader

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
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
