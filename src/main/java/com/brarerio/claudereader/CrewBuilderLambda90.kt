/*
 * Wraps a call to CrewBuilder.onLambda90 as a Runnable so it can be posted and run later, carrying
 * the onSuccess and onFailure callbacks it was given.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.content.SharedPreferences
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * json and text are fixed at construction, while flag, result, target, error, retried and pending
 * are boxes read when the Runnable runs.
 */
internal class CrewBuilderLambda90(val activity: Activity, val prefs: Prefs, val json: JSONObject, val text: String, val flag: Ref.BooleanRef, val dialog: Dialog, val onSuccess: (Any?) -> Unit, val result: Ref.ObjectRef<Any?>, val local: SharedPreferences, val target: Ref.ObjectRef<String>, val onFailure: (String) -> Unit, val error: Ref.ObjectRef<String>, val retried: Ref.BooleanRef, val pending: Ref.ObjectRef<Runnable?>) : Runnable {
  override fun run() {
    CrewBuilder.onLambda90(activity,prefs,json,text,flag,dialog,onSuccess,result,local,target,onFailure,error,retried,pending);
  }
}
