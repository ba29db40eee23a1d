/*
 * Adapts CrewInstaller.keyAction to a one-argument function: each invocation passes the nine
 * captured values, then the supplied string last.
 */
package com.brarerio.claudereader

import android.app.Activity
import kotlin.jvm.internal.Ref

internal class CrewInstallerKeyAction(
    private val `$done`: CrewInstaller.Screen,
        private val `$energy`: Ref.ObjectRef<*>,
        private val `$rows`: Ref.ObjectRef<*>,
        private val `$openKeys`: Set<*>,
        private val `$name`: String,
        private val `$label`: String,
        private val `$prefs`: Prefs,
        private val `$cells`: Ref.ObjectRef<*>,
        private val `$activity`: Activity,
): Function1<String, Any> {
    /**
     * The string from the caller is the only input that changes per call; every other argument is
     * fixed when the object is built.
     */
    override fun invoke(value: String): Any {
        return CrewInstaller.keyAction(`$done`, `$energy`, `$rows`, `$openKeys`, `$name`, `$label`, `$prefs`, `$cells`, `$activity`, value)
    }
}
