/*
 * Stores per-banner hides as one JSON object in prefs.bannerSnooze, keyed by banner, with each
 * entry holding an expiry time and a signature. hide writes an entry and prunes expired ones, and
 * hidden reports whether a banner's entry is unexpired and carries the same signature. sig builds
 * a string from the keys that are still live. closeButton builds the X view, which passes SHORT or
 * LONG to the caller's hide callback and confirms with a toast.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONObject

// "Hide this banner" for half an hour or an hour. Each hide is stored in the
// preferences with its expiry and a signature; it only applies while the
// signature still matches.
object Snooze {
    const val SHORT = 30 * 60_000L
    const val LONG = 60 * 60_000L

    /**
     * Empty or unreadable stored text yields an empty object, so every banner then counts as not
     * hidden.
     */
    private fun all(prefs: Prefs): JSONObject = try {
        JSONObject(prefs.bannerSnooze)
    } catch (e: Exception) {
        JSONObject()
    }

    fun hidden(prefs: Prefs, key: String, sig: String, now: Long = System.currentTimeMillis()): Boolean {
        val item = all(prefs).optJSONObject(key) ?: return false
        // A missing entry, or one whose until is at or before now, gives false.
        return item.optLong("until") > now && item.optString("sig") == sig
    }

    fun hide(prefs: Prefs, key: String, sig: String, ms: Long, now: Long = System.currentTimeMillis()) {
        val obj = all(prefs)
        // Tidy as we go, dropping hides that have expired.
        for (name in obj.keys().asSequence().toList()) {
            if ((obj.optJSONObject(name)?.optLong("until") ?: 0L) <= now) obj.remove(name)
        }
        // Hiding the same key again replaces its entry; with now 1000 and SHORT, until becomes
        // 1801000.
        obj.put(key, JSONObject().put("until", now + ms).put("sig", sig))
        prefs.bannerSnooze = obj.toString()
    }

    // Only hides that are still in force count toward the signature.
    fun sig(prefs: Prefs, now: Long = System.currentTimeMillis()): String {
        val obj = all(prefs)
        // Sorting makes the result independent of stored order, so live keys b and a give "a,b".
        return obj.keys().asSequence()
            .filter { (obj.optJSONObject(it)?.optLong("until") ?: 0L) > now }
            .sorted()
            .joinToString(",")
    }

    /**
     * Any duration of at least LONG reads as one hour; anything shorter reads as 30 minutes.
     */
    fun words(ms: Long): String = if (ms >= LONG) "1 hour" else "30 minutes"

    // The X on a banner. A short tap hides for the short time; holding it opens the
    // choice. The toast says what just happened.
    fun closeButton(
        a: Activity,
        tint: Int,
        what: String,
        hide: (Long) -> Unit
    ): ImageView {
        // Converts density-independent units to whole pixels for the current display.
        val dp = { n: Int ->
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), a.resources.displayMetrics).toInt()
        }
        return ImageView(a).apply {
            setImageResource(R.drawable.ic_close)
            setColorFilter(tint)
            setPadding(dp(10), dp(10), dp(4), dp(10))
            layoutParams = LinearLayout.LayoutParams(dp(38), dp(40))
            contentDescription = "Hide $what for 30 minutes. Hold for 1 hour"
            isClickable = true
            isLongClickable = true
            fun hideFor(ms: Long) {
                hide(ms)
                Toast.makeText(
                    a,
                    "Hidden for ${words(ms)}. It comes back sooner if something new waits.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            setOnClickListener { hideFor(SHORT) }
            setOnLongClickListener {
                Sheets.menu(
                    a,
                    "Hide this for",
                    listOf(
                        MenuEntry("30 minutes", R.drawable.ic_close) { hideFor(SHORT) },
                        MenuEntry("1 hour", R.drawable.ic_close) { hideFor(LONG) }
                    ),
                    "It comes back by itself, or sooner if something new waits there."
                )
                // Returning true consumes the long press, so the click listener does not also hide
                // for SHORT.
                true
            }
        }
    }
}
