/*
 * Function value that forwards each JSONObject message unchanged to MainActivity.crewCommand.
 */
package com.brarerio.claudereader

import org.json.JSONObject

// Reference to MainActivity.crewCommand, used by the crew options.
class CrewOptionsCommandHandler(
    private val activity: MainActivity
) : (JSONObject) -> Unit {
    override fun invoke(msg: JSONObject): Unit = activity.crewCommand(msg)
}
