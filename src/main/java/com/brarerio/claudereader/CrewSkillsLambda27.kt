/*
 * Lets a UI action run CrewSkills.lambda27 later with fourteen captured values, including an input
 * field, two Page.Built pages and a completion callback.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsLambda27(
    val items: List<*>,
    val map: Map<*, *>,
    val input: EditText,
    val view: TextView,
    val obj: JSONObject,
    val built: Page.Built,
    val callback: Function0<Unit>,
    val holder: Ref.ObjectRef<*>,
    val text: String,
    val flag: Ref.BooleanRef,
    val activity: Activity,
    val prefs: Prefs,
    val text1: String,
    val built1: Page.Built,
) : Function0<Any?> {
    /**
     * The callback is handed on unchanged, and lambda27 decides whether and when it is called.
     */
    override fun invoke(): Any? = CrewSkills.lambda27(items, map, input, view, obj, built, callback, holder, text, flag, activity, prefs, text1, built1)
}
