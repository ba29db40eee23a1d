/*
 * Notes each change of the open chat in the log, so a report can tell which chat was shown when.
 * Called from any thread.
 */
package com.brarerio.claudereader

import android.util.Log

object SwitchLog {
    fun note(old: String, new: String) {
        Log.d("PocketCrewSwitch", "chat ${old.ifEmpty { "-" }} -> ${new.ifEmpty { "-" }}")
    }
}
