/*
 * Wraps three strings, a callback, the offerPutBack flag and shared state as a no-argument function
 * that runs CrewSkills.openEditor.
 */
package com.brarerio.claudereader

import android.app.Activity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsOpenAction(
    val job: String,
    val id: String,
    val name: String,
    val closed: Function1<Unit, Unit>,
    val under: Page.Built,
    val editing: Ref.ObjectRef<Page.Built?>,
    val offerPutBack: Boolean,
    val current: Ref.ObjectRef<JSONObject?>,
    val busy: Ref.BooleanRef,
    val activity: Activity,
    val prefs: Prefs,
    val crew: String,
    val page: Page.Built,
) : Function0<Any?> {
    /**
     * The strings and offerPutBack are fixed at construction, while editing, current and busy are
     * shared boxes that may change between calls.
     */
    override fun invoke(): Any? = CrewSkills.openEditor(job, id, name, closed, under, editing, offerPutBack, current, busy, activity, prefs, crew, page)
}
