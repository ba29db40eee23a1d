/*
 * Serves as a dialog click listener that hands its ten captured values, then the dialog and which,
 * to CrewSkills.lambda48.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsDialogLambda48(
    val text: String,
    val obj: JSONObject,
    val holder: Ref.ObjectRef<*>,
    val view: TextView,
    val holder1: Ref.ObjectRef<*>,
    val flag: Ref.BooleanRef,
    val activity: Activity,
    val prefs: Prefs,
    val text1: String,
    val built: Page.Built,
) : DialogInterface.OnClickListener {
    /**
     * Nothing is returned, so any dismissal or follow-up after the click depends on what lambda48
     * does with dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        CrewSkills.lambda48(text, obj, holder, view, holder1, flag, activity, prefs, text1, built, dialog, which)
    }
}
