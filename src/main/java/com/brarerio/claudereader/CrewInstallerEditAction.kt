/*
 * Holds sixteen captured values, several of them shared Ref holders, and passes them unchanged to
 * CrewInstaller.editAction each time it is invoked as a no-argument function.
 */
package com.brarerio.claudereader

import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewInstallerEditAction(
    private val `$done`: Ref.BooleanRef,
        private val `$url`: CrewInstaller.Screen,
        private val `$dest_dir`: EditText,
        private val `$csrf`: CrewInstaller.Thing,
        private val `$read`: Ref.ObjectRef<*>,
        private val `$pending`: Ref.ObjectRef<*>,
        private val `$authToken`: CrewInstaller.Screen,
        private val `$verifyTls`: Boolean,
        private val `$name`: String,
        private val `$label`: String,
        private val `$prefs`: Prefs,
        private val `$energy`: Ref.ObjectRef<*>,
        private val `$authStatus`: Ref.ObjectRef<*>,
        private val `$spec`: JSONObject,
        private val `$existingSettings`: Map<*, *>,
        private val `$token`: String,
): Function0<Any> {
    /**
     * The argument order must match editAction's parameters exactly. The Ref fields are shared
     * holders, so anything editAction writes through them is seen by all other code holding the
     * same Ref objects.
     */
    override fun invoke(): Any =
            CrewInstaller.editAction(`$done`, `$url`, `$dest_dir`, `$csrf`, `$read`, `$pending`, `$authToken`, `$verifyTls`, `$name`, `$label`, `$prefs`, `$energy`, `$authStatus`, `$spec`, `$existingSettings`, `$token`)
}
