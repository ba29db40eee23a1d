/*
 * Wraps a no-argument action that, when invoked, passes the captured restart button, screen, name,
 * label, spec, prefs and activity to CrewInstaller.restartAction and returns that call's result.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.RadioButton
import org.json.JSONObject

internal class CrewInstallerRestartAction(
    private val `$restartButton`: RadioButton,
    private val `$screen`: CrewInstaller.Screen,
    private val `$name`: String,
    private val `$label`: String,
    private val `$spec`: JSONObject,
    private val `$prefs`: Prefs,
    private val `$activity`: Activity,
) : () -> Any {
    override fun invoke(): Any = CrewInstaller.restartAction(
        `$restartButton`, `$screen`, `$name`, `$label`, `$spec`, `$prefs`, `$activity`
    )
}
