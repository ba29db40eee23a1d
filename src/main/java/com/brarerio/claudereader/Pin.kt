/*
 * Defines the saved pin record and its JSON round trip: json() writes all seven fields, and of()
 * reads them back with empty strings, zero numbers, false for sentence and green for color when a
 * field is absent.
 */
package com.brarerio.claudereader

import org.json.JSONObject

// Every pin and marking is a saved object of the same shape. Whole-line selection =
// `sentence:false`; text selection = `sentence:true` (a phrase). Moving / resizing
// a pin just PUTs the new object (same identity).
//
// Identity = `key` + `text` (snippet).
data class Pin(
    val key: String,
    val color: String,      // "green" when absent in stored JSON
    val text: String,
    val who: String,
    val created: Long,
    val sentence: Boolean,
    val at: Long,
) {
    /**
     * Identity ignores color, who and the timestamps, so a recolored pin still matches its stored
     * copy.
     */
    fun same(o: Pin) = key == o.key && text == o.text
    fun json() = JSONObject().put("key", key).put("color", color).put("text", text)
        .put("who", who).put("created", created).put("sentence", sentence).put("at", at)

    companion object {
        fun of(j: JSONObject) = Pin(
            j.optString("key"), j.optString("color", PIN_GREEN), j.optString("text"),
            j.optString("who"), j.optLong("created"), j.optBoolean("sentence"),
            j.optLong("at"),
        )
    }
}
