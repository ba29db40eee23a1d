/*
 * Runs when the AlertDialog is shown and passes it, with the captured state, to
 * CrewBuilder.onLambda97. Android calls an OnShowListener after show(), once the dialog's views
 * and buttons exist, so work that needs them can be done in the handler.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.ContextThemeWrapper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Holds the same fields as CrewBuilderLambda93, except that dialog comes first. confirm is a
 * second Dialog, separate from dialog. The Ref fields are shared boxes that are read and written
 * at call time.
 */
internal class CrewBuilderLambda97(val dialog: AlertDialog, val map: LinkedHashMap<String, String>, val json: JSONObject, val view: TextView, val choice: Ref.ObjectRef<Pair<String, String>?>, val list: MutableList<Pair<String, String>>, val selected: Ref.ObjectRef<Any?>, val current: Ref.ObjectRef<String?>, val changed: Ref.BooleanRef, val target: Ref.ObjectRef<String>, val local: SharedPreferences, val pending: Ref.ObjectRef<Runnable?>, val saved: Ref.BooleanRef, val draft: Ref.ObjectRef<CrewBuilder.Draft?>, val checking: Ref.BooleanRef, val lastJob: Ref.ObjectRef<JSONObject>, val summary: Ref.ObjectRef<JSONObject?>, val jobId: Ref.ObjectRef<String?>, val jobName: Ref.ObjectRef<String>, val history: Ref.ObjectRef<MutableList<Pair<String, String>>>, val previewBox: Ref.ObjectRef<LinearLayout?>, val problemBox: Ref.ObjectRef<LinearLayout?>, val noteAlert: Ref.BooleanRef, val note: Ref.ObjectRef<String?>, val status: Ref.ObjectRef<TextView?>, val checkLine: Ref.ObjectRef<TextView?>, val card: LinearLayout, val ui: ContextThemeWrapper, val density: Float, val activity: Activity, val prefs: Prefs, val confirm: Dialog, val undoButton: Ref.ObjectRef<Button?>, val saveButton: Ref.ObjectRef<Button?>) : DialogInterface.OnShowListener {
  override fun onShow(dialogInterface: DialogInterface?) {
    // dialogInterface is the dialog being shown and goes last. Because dialog is also passed
    // first, the handler gets the dialog both as an AlertDialog and as a DialogInterface.
    CrewBuilder.onLambda97(dialog,map,json,view,choice,list,selected,current,changed,target,local,pending,saved,draft,checking,lastJob,summary,jobId,jobName,history,previewBox,problemBox,noteAlert,note,status,checkLine,card,ui,density,activity,prefs,confirm,undoButton,saveButton,dialogInterface);
  }
}
