/*
 * Holds captured views, JSON data and two shared holders, and runs CrewSetup.lambda27 with them
 * each time it is invoked.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class CrewSetupLambda27(
    val layout: LinearLayout,
    val activity: Activity,
    val array: JSONArray,
    val obj: JSONObject,
    val layout1: LinearLayout,
    val holder: Ref.ObjectRef<*>,
    val holder1: Ref.ObjectRef<*>,
) : Function0<Any?> {
    /**
     * Every call passes the same captured objects, so changes made through them persist between
     * calls.
     */
    override fun invoke(): Any? = CrewSetup.lambda27(layout, activity, array, obj, layout1, holder, holder1)
}
