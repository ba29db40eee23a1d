/*
 * Wraps three strings, a callback, an enabled Boolean and shared state as a no-argument function
 * that runs CrewSkills.lambda39.
 */
package com.brarerio.claudereader

import android.app.Activity
import kotlin.jvm.internal.Ref

internal class CrewSkillsLambda39(
    val first: String,
    val second: String,
    val third: String,
    val callback: Function1<Unit, Unit>,
    val built: Page.Built,
    val holder: Ref.ObjectRef<*>,
    val enabled: Boolean,
    val holder1: Ref.ObjectRef<*>,
    val flag: Ref.BooleanRef,
    val activity: Activity,
    val prefs: Prefs,
    val label: String,
    val built1: Page.Built,
) : Function0<Any?> {
    /**
     * The strings and enabled are fixed at construction, while holder, holder1 and flag are shared
     * boxes that may change between calls.
     */
    override fun invoke(): Any? = CrewSkills.lambda39(first, second, third, callback, built, holder, enabled, holder1, flag, activity, prefs, label, built1)
}
