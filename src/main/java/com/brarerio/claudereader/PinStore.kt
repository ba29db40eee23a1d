/*
 * Persists pins as one JSON blob per session key, holding a live "current" list and sealed named
 * "sets". Every mutation reads the blob fresh, edits a Pin list through change() or the blob
 * directly, and writes it back with an _at stamp and a Handover notification. Set index -1
 * addresses the live list. saveSet moves the live list into sets, and restore merges a set back.
 * marks() flattens every chat into one key-to-color map.
 */
package com.brarerio.claudereader

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Pin storage: one JSON blob per chat in the "pins" SharedPreferences, holding the
// current working set ("current") and the saved sets ("sets").
class PinStore(ctx: Context) {
    private val sp = ctx.getSharedPreferences("pins", Context.MODE_PRIVATE)
    /**
     * A missing or unparsable blob reads as an empty object, so lookups on a new chat return empty
     * lists.
     */
    private fun read(session: String) =
        try { JSONObject(sp.getString(session, "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    // Stamp every WRITE into the blob (never at read), then report the change.
    private fun write(session: String, j: JSONObject) {
        j.put("_at", System.currentTimeMillis())
        sp.edit().putString(session, j.toString()).apply()
        Handover.changed("pins")
    }

    private fun list(a: JSONArray?): MutableList<Pin> =
        ArrayList(List(a?.length() ?: 0) { Pin.of(a!!.getJSONObject(it)) })
    private fun arr(pins: List<Pin>): JSONArray {
        val a = JSONArray()
        pins.forEach { a.put(it.json()) }
        return a
    }

    fun current(session: String): List<Pin> = list(read(session).optJSONArray("current"))
    fun sets(session: String): List<PinSet> = (read(session).optJSONArray("sets")?.let { a ->
        List(a.length()) { i -> a.getJSONObject(i).let { PinSet(it.optString("name"), it.optLong("at"), list(it.optJSONArray("pins"))) } }
    } ?: emptyList())
    // Every read/write carries a set index. -1 = current; a bad index is a no-op,
    // not a crash.
    fun pins(session: String, set: Int): List<Pin> =
        if (set < 0) current(session) else sets(session).getOrNull(set)?.pins ?: emptyList()
    /**
     * The blob is loaded, the list edited by f, then written whole. With no sets array or an index
     * beyond it, the method returns before f runs and nothing is written.
     */
    private fun change(session: String, set: Int, f: (MutableList<Pin>) -> Unit) {
        val j = read(session)
        if (set < 0) {
            val pins = current(session).toMutableList()
            f(pins)
            j.put("current", arr(pins))
        } else {
            val sa = j.optJSONArray("sets") ?: return
            val so = sa.optJSONObject(set) ?: return
            val pins = list(so.optJSONArray("pins"))
            f(pins)
            // so is the same object held inside sa inside j, so putting into it updates j before
            // the write.
            so.put("pins", arr(pins))
        }
        write(session, j)
    }

    // `set` < 0 (default): the current working set.
    /** Upsert by identity: re-pinning an existing identity replaces in place, keeping its age. */
    fun put(session: String, p: Pin, set: Int = -1) = change(session, set) {
        val i = it.indexOfFirst { x -> x.same(p) }
        // Example: a stored pin with at=100, re-pinned with at=250 and a new color, is saved with
        // the new color and at=100.
        if (i >= 0) it[i] = p.copy(at = it[i].at) else it.add(p)
    }
    fun remove(session: String, p: Pin, set: Int = -1) = change(session, set) { it.removeAll { x -> x.same(p) } }
    fun clear(session: String, set: Int = -1) = change(session, set) { it.clear() }

    /** Seal the current set under a name and start fresh. */
    fun saveSet(session: String, name: String) {
        val j = read(session)
        val sets = j.optJSONArray("sets") ?: JSONArray()
        // The new set is appended, so existing indexes stay valid, and the live list is emptied in
        // the same write.
        sets.put(JSONObject().put("name", name).put("at", System.currentTimeMillis()).put("pins", arr(current(session))))
        j.put("sets", sets).put("current", JSONArray())
        write(session, j)
    }

    /** Discard a sealed set outright. */
    fun deleteSet(session: String, set: Int) {
        val j = read(session)
        val sa = j.optJSONArray("sets") ?: return
        val out = JSONArray()
        // Every later set shifts down one index; an out-of-range index rewrites the array
        // unchanged but still stamps and notifies.
        for (i in 0 until sa.length()) if (i != set) out.put(sa.get(i))
        j.put("sets", out)
        write(session, j)
    }

    /** Re-open a sealed set's pins in the LIVE set.
     *  Merges by identity — loading the same set twice is a no-op, and a pin you've since
     *  re-pinned keeps YOUR version. The sealed set itself stays put. */
    fun restore(session: String, set: Int) {
        val theirs = sets(session).getOrNull(set)?.pins ?: return
        change(session, -1) { mine ->
            for (p in theirs) if (mine.none { it.same(p) }) mine.add(p)
        }
    }

    /** All stored marks app-wide: key -> color for painting. The map keeps ONE color
     *  per key. Phrase pins are applied first; a phrase pin meeting an existing color
     *  keeps the stronger of the two (red > yellow > green). Whole-line pins are
     *  applied last and set their own color. */
    fun marks(): Map<String, String> {
        val m = HashMap<String, String>()
        for (s in sp.all.keys)
            for (p in current(s).sortedBy { !it.sentence })   // phrase first, whole-line last
                // Example: red and green phrases on one key resolve to red, because first() meets
                // red before green, and a later whole-line yellow overwrites that with yellow. The
                // ordering is per chat, so a phrase in a later chat can still displace an earlier
                // chat's whole-line color.
                m[p.key] = if (p.sentence && m[p.key] != null) listOf(PIN_RED, PIN_YELLOW, PIN_GREEN).first { it == m[p.key] || it == p.color } else p.color
        return m
    }
    /** The whole-line color on a key in this chat, if any — to warn before a phrase
     *  recolors a word that's also pinned whole. */
    fun wholeColor(session: String, key: String): String? =
        current(session).find { it.key == key && !it.sentence }?.color
}
