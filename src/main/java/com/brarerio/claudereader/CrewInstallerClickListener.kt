/*
 * Acts as a view click listener that passes sixteen captured values, followed by the clicked view,
 * to CrewInstaller.onInstallClick, adding no logic of its own.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewInstallerClickListener(
    private val `$name`: String,
    private val `$csrf`: CrewInstaller.Thing,
    private val `$activity`: Activity,
    private val `$verifyTls`: Boolean,
    private val `$spec`: JSONObject,
    private val `$prefs`: Prefs,
    private val `$label`: String,
    private val `$token`: String,
    private val `$energy`: Ref.ObjectRef<*>,
    private val `$cells`: Ref.ObjectRef<*>,
    private val `$repositories`: Ref.ObjectRef<*>,
    private val `$before`: Ref.ObjectRef<*>,
    private val `$done`: CrewInstaller.Screen,
    private val `$existingSettings`: JSONObject,
    private val `$tokenMap`: Map<*, *>,
    private val `$local`: String,
): View.OnClickListener {
    /**
     * The view may be null and is passed through as received, last in the argument list. The Ref
     * fields stay shared, so repeated clicks see whatever earlier calls or other holders left in
     * them.
     */
    override fun onClick(view: View?) {
        CrewInstaller.onInstallClick(`$name`, `$csrf`, `$activity`, `$verifyTls`, `$spec`, `$prefs`, `$label`, `$token`, `$energy`, `$cells`, `$repositories`, `$before`, `$done`, `$existingSettings`, `$tokenMap`, `$local`, view)
    }
}
