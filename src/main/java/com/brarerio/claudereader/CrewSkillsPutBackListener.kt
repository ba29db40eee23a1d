/*
 * Adapts CrewSkills.putBack to a dialog button listener, passing it the ten captured values
 * followed by the dialog and the pressed button index.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewSkillsPutBackListener(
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
     * which is the platform's code for the clicked button or item, and it is passed through
     * without any check here.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        CrewSkills.putBack(name, body, close, status, current, busy, activity, prefs, crew, page, dialog, which)
    }
}
