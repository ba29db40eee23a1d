/*
 * Keeps a local copy of a relay records feed. pull asks for pages after a cursor and folds each
 * item into Held, either as a live sealed record or as a tombstone. open and openFull decrypt on
 * demand, caching by version. save and load write and read the cursor and both record maps as JSON
 * tagged with an owner. A per-URL timestamp lets callers stop asking a relay whose feed is absent.
 */
package com.brarerio.claudereader

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** The sealed-record pull-and-fold engine over the relay's records feed. */
object Records {
    /** Per relay URL: the time until which its records feed is treated as unsupported. */
    private val offUntil = ConcurrentHashMap<String, Long>()

    /** Whether the records feed of [url] is currently marked off. */
    fun off(url: String): Boolean = (offUntil[url] ?: 0L) > System.currentTimeMillis()

    /** Mark the records feed of [url] off for an hour. */
    fun markOff(url: String) { offUntil[url] = System.currentTimeMillis() + 3_600_000L }

    /** A 400 means the relay has no such feed; anything else is transient. */
    fun unsupported(e: Exception): Boolean = e is RelayException && e.message == "Server error 400"

    /** Folded state of a records feed. [recs] are the live records, sealed. [gone] is the tombstone set -- ids seen
     *  deleted. [full] is a second set of sealed records. [opened] and [fullOpened] cache decrypted texts by version. */
    class Rec(val ver: String, val data: String)
    /**
     * who is the owner tag that load compares, so a cache written for another owner is never
     * reused.
     */
    class Held(val who: String) {
        var cursor = 0L
        val recs = LinkedHashMap<String, Rec>()
        val gone = HashSet<String>()
        val full = HashMap<String, Rec>()
        /**
         * Maps id to (version, plaintext); an entry is valid only while the stored version still
         * matches the record's.
         */
        val opened = HashMap<String, Pair<String, String>>()
        val fullOpened = HashMap<String, Pair<String, String>>()
        var built = ""
        var builtAt = -1L

        /**
         * Decryption failure returns null and caches nothing, so the next call tries again.
         */
        fun open(id: String, r: Rec): String? {
            opened[id]?.let { (ver, text) -> if (ver == r.ver) return text }
            val text = try { E2E.decryptText(r.data) } catch (e: Exception) { return null }
            opened[id] = r.ver to text
            return text
        }

        /**
         * Same scheme as open, but with its own cache, so an id can hold different texts in recs
         * and full.
         */
        fun openFull(id: String, r: Rec): String? {
            fullOpened[id]?.let { (ver, text) -> if (ver == r.ver) return text }
            val text = try { E2E.decryptText(r.data) } catch (e: Exception) { return null }
            fullOpened[id] = r.ver to text
            return text
        }

        /** Forget everything. */
        fun reset() {
            // built is left as it was; only builtAt marks it stale.
            cursor = 0L; recs.clear(); gone.clear(); full.clear(); opened.clear(); fullOpened.clear(); builtAt = -1L
        }
    }

    /** Catch up from [held.cursor]. Returns whether the fold moved. [get] fetches a page for the given query params. */
    fun pull(get: (Map<String, String>) -> JSONObject, kind: String, held: Held): Boolean {
        // The cursor is only written back after the loop, so an exception from get leaves
        // held.cursor unchanged even though recs may already be updated.
        var cursor = held.cursor
        var changed = false
        // At most 500 pages per pull.
        for (pageIndex in 0 until 500) {
            val page = get(mapOf("action" to "records", "kind" to kind, "after" to cursor.toString()))
            // A page with no cursor keeps the current one, which is never treated as going
            // backwards.
            val next = page.optLong("cursor", cursor)
            if (next < cursor) {
                // The cursor went backwards: the feed was reset, so forget everything and re-pull from the start.
                held.reset()
                cursor = 0
                changed = true
                // The reset page still uses one of the 500 iterations; the next request asks for
                // everything after 0.
                continue
            }
            val items = page.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val rec = items.getJSONObject(i)
                // An item without an id throws and aborts the whole pull.
                val id = rec.getString("id")
                // Deleted records arrive as tombstones.
                if (isDeleted(rec)) { held.recs.remove(id); held.gone.add(id) }
                else { held.recs[id] = Rec(rec.optString("ver"), rec.optString("data")); held.gone.remove(id) }
                // Any item counts as a change, even one identical to what is already held.
                changed = true
            }
            // maxOf keeps the cursor monotonic within a pull.
            cursor = maxOf(cursor, next)
            // A missing "more" flag is read as false and ends the pull.
            if (!page.optBoolean("more")) break
        }
        held.cursor = cursor
        return changed
    }

    private fun saveMap(recs: Map<String, Rec>) = JSONObject().apply {
        // Each record is stored as a two-element array [ver, data], which fillRecs reads back by
        // position.
        for ((id, rec) in recs) put(id, JSONArray().put(rec.ver).put(rec.data))
    }

    /** The cache to disk as it stands. Writes to a temp file and renames it over the real one. */
    fun save(file: File?, held: Held) {
        file ?: return
        try {
            val json = JSONObject()
                .put("who", held.who).put("cursor", held.cursor)
                .put("recs", saveMap(held.recs)).put("full", saveMap(held.full))
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.toString())
            // If renameTo cannot replace the existing file, the target is deleted and the rename
            // retried. Errors are ignored, so the on-disk copy may simply stay old.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        } catch (e: Exception) { }
    }

    /** The cache from disk, if it exists and belongs to [who]. */
    fun load(file: File?, who: String): Held? {
        if (file == null || !file.exists()) return null
        return try {
            val json = JSONObject(file.readText())
            // A different or missing owner gives null, so the caller starts from an empty fold.
            if (json.optString("who") != who) return null
            Held(who).also { held ->
                held.cursor = json.optLong("cursor")
                fillRecs(json.optJSONObject("recs"), held.recs)
                fillRecs(json.optJSONObject("full"), held.full)
            }
        } catch (e: Exception) { null }
    }

    private fun fillRecs(obj: JSONObject?, into: MutableMap<String, Rec>) {
        obj ?: return
        // Entries that are not arrays are skipped; missing positions read as empty strings.
        obj.keys().forEach { id -> obj.optJSONArray(id)?.let { into[id] = Rec(it.optString(0), it.optString(1)) } }
    }

    /**
     * Only boolean true, the integer 1 or the string "1" mark a tombstone; the string "true" does
     * not.
     */
    private fun isDeleted(rec: JSONObject): Boolean = when (rec.opt("deleted")) { true, 1, "1" -> true; else -> false }
}
