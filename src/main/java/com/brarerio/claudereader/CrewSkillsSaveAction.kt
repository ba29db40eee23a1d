/*
 * Collects three text inputs, a SkillTextEditor, two lists, JSON data and pages, and runs
 * CrewSkills.save with all eighteen values when invoked.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsSaveAction(
    val title: EditText,
    val text: SkillTextEditor,
    val what: EditText,
    val whenUsed: EditText,
    val status: TextView,
    val others: List<String>,
    val loaded: List<String>,
    val skill: JSONObject,
    val id: String,
    val editor: Page.Built,
    val editing: Ref.ObjectRef<Page.Built?>,
    val body: JSONObject,
    val current: Ref.ObjectRef<JSONObject?>,
    val busy: Ref.BooleanRef,
    val activity: Activity,
    val prefs: Prefs,
    val crew: String,
    val page: Page.Built,
) : Function0<Any?> {
    /**
     * The inputs are kept as views rather than as their text, so their contents are whatever they
     * hold at the moment invoke runs.
     */
    override fun invoke(): Any? = CrewSkills.save(title, text, what, whenUsed, status, others, loaded, skill, id, editor, editing, body, current, busy, activity, prefs, crew, page)
}
