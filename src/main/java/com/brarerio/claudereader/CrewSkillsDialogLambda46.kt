/*
 * Adapts CrewSkills.lambda46 to a dialog button listener, passing it the ten captured values
 * followed by the dialog and the pressed button index.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsDialogLambda46(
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
     * which is the platform's code for the clicked button or item, and it is passed through
     * without any check here.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        CrewSkills.lambda46(text, obj, holder, view, holder1, flag, activity, prefs, text1, built, dialog, which)
    }
}
