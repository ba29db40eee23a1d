/*
 * Captures shared holders, flags, an index and two preference stores, and calls CrewSetup.lambda48
 * with them whenever it is invoked.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.SharedPreferences
import kotlin.jvm.internal.Ref

internal class CrewSetupLambda48(
    val holder: Ref.ObjectRef<*>,
    val index: Ref.IntRef,
    val flag: Ref.BooleanRef,
    val holder1: Ref.ObjectRef<*>,
    val holder2: Ref.ObjectRef<*>,
    val holder3: Ref.ObjectRef<*>,
    val flag1: Ref.BooleanRef,
    val holder4: Ref.ObjectRef<*>,
    val preferences: SharedPreferences,
    val prefs: Prefs,
    val activity: Activity,
    val flag2: Ref.BooleanRef,
) : Function0<Any?> {
    /**
     * The flags and holders are shared boxes, so a value set in one call is still there on the
     * next call and for the creating code.
     */
    override fun invoke(): Any? = CrewSetup.lambda48(holder, index, flag, holder1, holder2, holder3, flag1, holder4, preferences, prefs, activity, flag2)
}
