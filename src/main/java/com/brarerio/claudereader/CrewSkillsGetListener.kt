/*
 * Serves as a dialog click listener that hands its ten captured values, then the dialog and which,
 * to CrewSkills.getMissing.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsGetListener(
    val name: String,
    val body: JSONObject,
    val close: Ref.ObjectRef<Page.Built?>,
    val status: TextView,
    val current: Ref.ObjectRef<JSONObject?>,
    val busy: Ref.BooleanRef,
    val activity: Activity,
    val prefs: Prefs,
    val crew: String,
    val page: Page.Built,
) : DialogInterface.OnClickListener {
    /**
     * Nothing is returned, so any dismissal or follow-up after the click depends on what getMissing
     * does with dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        CrewSkills.getMissing(name, body, close, status, current, busy, activity, prefs, crew, page, dialog, which)
    }
}
