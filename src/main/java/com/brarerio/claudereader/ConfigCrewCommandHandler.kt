/*
 * Adapts MainActivity.crewCommand to a function value taking a JSONObject, passing each message
 * straight through.
 */
package com.brarerio.claudereader

import org.json.JSONObject

// Reference to MainActivity.crewCommand, used by the configuration rows.
class ConfigCrewCommandHandler(
    private val activity: MainActivity
) : (JSONObject) -> Unit {
    override fun invoke(msg: JSONObject): Unit = activity.crewCommand(msg)
}
