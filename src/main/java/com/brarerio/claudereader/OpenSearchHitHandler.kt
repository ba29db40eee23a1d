/*
 * Function value that passes each search-hit JSONObject unchanged to MainActivity.openSearchHit.
 */
package com.brarerio.claudereader

import org.json.JSONObject

// Reference to MainActivity.openSearchHit, used by the search.
class OpenSearchHitHandler(
    private val activity: MainActivity
) : (JSONObject) -> Unit {
    override fun invoke(h: JSONObject): Unit = activity.openSearchHit(h)
}
