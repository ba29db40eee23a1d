/*
 * Defers a call to CrewSkills.lambda51 that carries two JSON objects, two strings, a status view,
 * two Page.Built pages and shared state.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsLambda51(
    val obj: JSONObject,
    val activity: Activity,
    val first: String,
    val second: String,
    val obj1: JSONObject,
    val view: TextView,
    val built: Page.Built,
    val built1: Page.Built,
    val prefs: Prefs,
    val holder: Ref.ObjectRef<*>,
    val flag: Ref.BooleanRef,
    val text: String,
) : Function0<Any?> {
    /**
     * Whatever lambda51 returns is passed back unchanged as the result of invoke.
     */
    override fun invoke(): Any? = CrewSkills.lambda51(obj, activity, first, second, obj1, view, built, built1, prefs, holder, flag, text)
}
