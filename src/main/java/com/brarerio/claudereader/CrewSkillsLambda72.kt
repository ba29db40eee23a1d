/*
 * Collects three text inputs, a SkillTextEditor, two lists, JSON data and pages, and runs
 * CrewSkills.lambda72 with all eighteen values when invoked.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsLambda72(
    val input: EditText,
    val editor: SkillTextEditor,
    val input1: EditText,
    val input2: EditText,
    val view: TextView,
    val items: List<*>,
    val items1: List<*>,
    val obj: JSONObject,
    val text: String,
    val built: Page.Built,
    val holder: Ref.ObjectRef<*>,
    val obj1: JSONObject,
    val holder1: Ref.ObjectRef<*>,
    val flag: Ref.BooleanRef,
    val activity: Activity,
    val prefs: Prefs,
    val text1: String,
    val built1: Page.Built,
) : Function0<Any?> {
    /**
     * The inputs are kept as views rather than as their text, so their contents are whatever they
     * hold at the moment invoke runs.
     */
    override fun invoke(): Any? = CrewSkills.lambda72(input, editor, input1, input2, view, items, items1, obj, text, built, holder, obj1, holder1, flag, activity, prefs, text1, built1)
}
