/*
 * Lets a UI action run CrewSkills.addAndOpen later with fourteen captured values, including an input
 * field, two Page.Built pages and a completion callback.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsAddAction(
    val jobs: List<JSONObject>,
    val ticks: Map<String, ImageView>,
    val name: EditText,
    val status: TextView,
    val body: JSONObject,
    val window: Page.Built,
    val redraw: Function0<Unit>,
    val current: Ref.ObjectRef<JSONObject?>,
    val preset: String,
    val busy: Ref.BooleanRef,
    val activity: Activity,
    val prefs: Prefs,
    val crew: String,
    val page: Page.Built,
) : Function0<Any?> {
    /**
     * The callback is handed on unchanged, and addAndOpen decides whether and when it is called.
     */
    override fun invoke(): Any? = CrewSkills.addAndOpen(jobs, ticks, name, status, body, window, redraw, current, preset, busy, activity, prefs, crew, page)
}
