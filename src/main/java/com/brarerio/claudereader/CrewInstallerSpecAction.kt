/*
 * Defers a call to CrewInstaller.specAction with the captured activity, prefs, spec, name and
 * label, so the call can be handed out as a no-argument function and run later.
 */
package com.brarerio.claudereader

import android.app.Activity
import org.json.JSONObject

internal class CrewInstallerSpecAction(
    private val `$activity`: Activity,
        private val `$prefs`: Prefs,
        private val `$spec`: JSONObject,
        private val `$name`: String,
        private val `$label`: String,
): Function0<Any> {
    override fun invoke(): Any =
            CrewInstaller.specAction(`$activity`, `$prefs`, `$spec`, `$name`, `$label`)
}
