/*
 * Encodes a route together with message text behind a fixed prefix, and decodes it again, checking
 * the route before using it. An empty route leaves the text unprefixed, and unprefixed text
 * decodes to an empty route. forSession also rejects routes meant for another session.
 */
package com.brarerio.claudereader

import org.json.JSONException
import org.json.JSONObject

object CrewRoute {
    private const val PREFIX = "pocketcrew-route-v1:"

    fun pack(text: String, route: String): String = if (route.isEmpty()) text else
        PREFIX + JSONObject().put("route", JSONObject(route)).put("text", text)

    fun unpack(text: String): Pair<String, String> {
        if (!text.startsWith(PREFIX)) return text to ""
        return try {
            val stored = JSONObject(text.removePrefix(PREFIX))
            val route = stored.getJSONObject("route")
            listOf("crew", "run", "session").forEach {
                // crew, run and session must each be present with 1 to 100 characters. Any
                // failure, including a missing key, is caught and yields the invalid-message pair.
                require(route.getString(it).length in 1..100)
            }
            stored.getString("text") to route.toString()
        } catch (e: Exception) {
            "(Invalid crew message)" to ""
        }
    }

    @Throws(JSONException::class)
    fun forSession(text: String, session: String): Pair<String, String> {
        val pair = unpack(text)
        // A message with no route passes through for any session.
        return if (pair.second.isNotEmpty() &&
            JSONObject(pair.second).getString("session") != session
        ) "(Invalid crew message)" to "" else pair
    }
}
