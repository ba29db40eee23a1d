/*
 * Reacts to a spinner selection by recording the chosen entry as the form's voice value and asking
 * CrewMembers.openRefresh to rebuild the editor from the shared Ref holders. The current index,
 * kept in an IntRef, makes a repeated report of the same position do nothing.
 */
package com.brarerio.claudereader

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Stores the chosen voice in the form and refreshes the editor when the selection changes.
internal class OpenSpinnerListener(
    private val current: Ref.IntRef,
    private val form: Ref.ObjectRef<JSONObject>,
    private val values: List<String>,
    private val errorViews: Map<String, TextView>,
    private val errors: LinkedHashMap<String, String>,
    private val preview: Ref.ObjectRef<TextView>,
    private val saveButton: Ref.ObjectRef<Button>,
    private val busy: Ref.BooleanRef,
    private val adding: Ref.ObjectRef<JSONObject>,
    private val undoButton: Ref.ObjectRef<Button>,
    private val view: Ref.ObjectRef<JSONObject>,
    private val swatch: Ref.ObjectRef<LinearLayout>,
    private val ui: ContextThemeWrapper,
    private val density: Float,
    private val base: Ref.ObjectRef<JSONObject>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
        // For example, with current at 2, selecting position 2 returns without writing anything;
        // selecting 0 sets current to 0, puts values[0] under voice and refreshes.
        if (position != current.element) {
            current.element = position
            // The position must be a valid index into values, or this throws; put replaces any
            // earlier voice.
            form.element.put("voice", values[position])
            CrewMembers.openRefresh(
                errorViews,
                errors,
                preview,
                saveButton,
                busy,
                adding,
                undoButton,
                view,
                form,
                swatch,
                ui,
                density,
                base
            )
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
