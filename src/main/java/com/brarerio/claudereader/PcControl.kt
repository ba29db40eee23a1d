/*
 * Runs one PC operation for the PC admin screens (Your AIs, connection requests, the gallery and
 * sharing, paid pictures, PC updates and backups, getting started). The operation travels the road
 * every PC command takes, CrewSetup.ask: a command on the control session, answered in the PC
 * status under its request id. It runs off the UI thread; the answer comes back on the UI thread
 * only when the PC gives one, and a failure is shown here as a toast instead.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.Toast
import org.json.JSONObject

object PcControl {
    fun call(a: Activity, prefs: Prefs, op: String, args: JSONObject = JSONObject(), done: (JSONObject) -> Unit) {
        // A copy carries the operation, so the caller's object stays as it was.
        val body = JSONObject(args.toString()).put("operation", op)
        Thread {
            val out = try { Result.success(CrewSetup.ask(prefs, body, 30_000L)) } catch (e: Exception) { Result.failure(e) }
            a.runOnUiThread {
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                out.onSuccess(done).onFailure {
                    Toast.makeText(a, it.message ?: "Something went wrong.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
