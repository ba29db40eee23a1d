/*
 * Wraps twelve captured values as a no-argument function that calls CrewSetup.lambda31 with them.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSetupLambda31(
    val index: Ref.IntRef,
    val items: List<*>,
    val count: Ref.IntRef,
    val obj: JSONObject,
    val input: EditText,
    val layout: LinearLayout,
    val activity: Activity,
    val holder: Ref.ObjectRef<*>,
    val holder1: Ref.ObjectRef<*>,
    val prefs: Prefs,
    val flag: Ref.BooleanRef,
    val holder2: Ref.ObjectRef<*>,
) : Function0<Any?> {
    /**
     * The Ref boxes are shared with the code that created this object, so changes that lambda31
     * makes to index, count or flag stay visible there afterwards.
     */
    override fun invoke(): Any? = CrewSetup.lambda31(index, items, count, obj, input, layout, activity, holder, holder1, prefs, flag, holder2)
}
