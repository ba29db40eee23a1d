package com.brarerio.claudereader

import org.json.JSONObject

/** Records in display order: newest "created" first, tie-broken on the id so repeat queries never shuffle. */
internal fun newestFirst(source: List<JSONObject>): List<JSONObject> =
    source.sortedWith(compareByDescending<JSONObject> { it.optLong("created") }
        .thenBy { it.optString("id") })
