/*
 * Forwards a nullable String callback to CrewBuilder.onLambda75, along with the edit-screen state
 * it was built over. Each Ref field is a shared mutable box, and the object keeps the box rather
 * than its content. So the handler reads whatever was last written into busy, checking, saved or
 * draft, and its own writes are seen by every other holder of those boxes.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.content.SharedPreferences
import android.view.ContextThemeWrapper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Fields that are not Refs, such as cards, card, dialog, density and local, are fixed when the
 * object is built.
 */
internal class CrewBuilderLambda75(val draft: Ref.ObjectRef<CrewBuilder.Draft>, val cards: List<LinearLayout>, val drawEdit: Ref.ObjectRef<() -> Unit>, val busy: Ref.BooleanRef, val card: LinearLayout, val basedLine: Ref.ObjectRef<TextView?>, val previewBox: Ref.ObjectRef<LinearLayout?>, val checkedDoc: Ref.ObjectRef<String?>, val checkLine: Ref.ObjectRef<TextView?>, val problemBox: Ref.ObjectRef<LinearLayout?>, val undoButton: Ref.ObjectRef<Button?>, val saveButton: Ref.ObjectRef<Button?>, val exportButton: Ref.ObjectRef<Button?>, val activity: Activity, val prefs: Prefs, val placeButton: Ref.ObjectRef<Button?>, val summary: Ref.ObjectRef<JSONObject?>, val note: Ref.ObjectRef<String?>, val ui: ContextThemeWrapper, val density: Float, val pcProblem: Ref.ObjectRef<String>, val status: Ref.ObjectRef<TextView?>, val layout: Ref.ObjectRef<LinearLayout?>, val jobId: Ref.ObjectRef<String>, val local: SharedPreferences, val checking: Ref.BooleanRef, val noteAlert: Ref.BooleanRef, val saved: Ref.BooleanRef, val dialog: Dialog, val jobName: Ref.ObjectRef<String>, val history: Ref.ObjectRef<MutableList<Pair<String, String>>?>) : (String?) -> Unit {
  override fun invoke(value: String?) {
    // value goes last, after the captured state, in the called function's parameter order.
    CrewBuilder.onLambda75(draft,cards,drawEdit,busy,card,basedLine,previewBox,checkedDoc,checkLine,problemBox,undoButton,saveButton,exportButton,activity,prefs,placeButton,summary,note,ui,density,pcProblem,status,layout,jobId,local,checking,noteAlert,saved,dialog,jobName,history,value);
  }
}
