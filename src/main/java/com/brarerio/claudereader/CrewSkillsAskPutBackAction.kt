/*
 * Defers a call to CrewSkills.askPutBack that carries two JSON objects, two strings, a status view,
 * two Page.Built pages and shared state.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsAskPutBackAction(
    val skill: JSONObject,
    val activity: Activity,
    val job: String,
    val id: String,
    val jobRow: JSONObject,
    val status: TextView,
    val from: Page.Built,
    val page: Page.Built,
    val prefs: Prefs,
    val current: Ref.ObjectRef<JSONObject?>,
    val busy: Ref.BooleanRef,
    val crew: String,
) : Function0<Any?> {
    /**
     * Whatever askPutBack returns is passed back unchanged as the result of invoke.
     */
    override fun invoke(): Any? = CrewSkills.askPutBack(skill, activity, job, id, jobRow, status, from, page, prefs, current, busy, crew)
}
