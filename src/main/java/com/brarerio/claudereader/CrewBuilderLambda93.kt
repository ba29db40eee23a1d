/*
 * Handles a click by passing the clicked view and the captured picker and edit-screen state to
 * CrewBuilder.onLambda93. Its fields match those of CrewBuilderLambda97, only in another order.
 * Where both are built over the same boxes, lists and dialogs, a write made through one is seen
 * through the other.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * map is a LinkedHashMap, so iterating it follows insertion order. map, list and json are held by
 * reference, so changes made to them through this object reach every other holder.
 */
internal class CrewBuilderLambda93(val map: LinkedHashMap<String, String>, val json: JSONObject, val view: TextView, val dialog: AlertDialog, val choice: Ref.ObjectRef<Pair<String, String>?>, val list: MutableList<Pair<String, String>>, val selected: Ref.ObjectRef<Any?>, val current: Ref.ObjectRef<String?>, val changed: Ref.BooleanRef, val target: Ref.ObjectRef<String>, val local: SharedPreferences, val pending: Ref.ObjectRef<Runnable?>, val saved: Ref.BooleanRef, val draft: Ref.ObjectRef<CrewBuilder.Draft?>, val checking: Ref.BooleanRef, val lastJob: Ref.ObjectRef<JSONObject>, val summary: Ref.ObjectRef<JSONObject?>, val jobId: Ref.ObjectRef<String?>, val jobName: Ref.ObjectRef<String>, val history: Ref.ObjectRef<MutableList<Pair<String, String>>>, val previewBox: Ref.ObjectRef<LinearLayout?>, val problemBox: Ref.ObjectRef<LinearLayout?>, val noteAlert: Ref.BooleanRef, val note: Ref.ObjectRef<String?>, val status: Ref.ObjectRef<TextView?>, val checkLine: Ref.ObjectRef<TextView?>, val card: LinearLayout, val ui: ContextThemeWrapper, val density: Float, val activity: Activity, val prefs: Prefs, val confirm: Dialog, val undoButton: Ref.ObjectRef<Button?>, val saveButton: Ref.ObjectRef<Button?>) : View.OnClickListener {
  override fun onClick(clicked: View?) {
    // clicked may be null by the listener's signature and is passed on as it is.
    CrewBuilder.onLambda93(map,json,view,dialog,choice,list,selected,current,changed,target,local,pending,saved,draft,checking,lastJob,summary,jobId,jobName,history,previewBox,problemBox,noteAlert,note,status,checkLine,card,ui,density,activity,prefs,confirm,undoButton,saveButton,clicked);
  }
}
