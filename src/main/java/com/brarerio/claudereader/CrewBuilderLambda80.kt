/*
 * Passes the TextToSpeech init result to CrewBuilder.onLambda80, along with the shared tts, voice,
 * utterance, speaking and queue boxes.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import kotlin.jvm.internal.Ref

internal class CrewBuilderLambda80(val activity: Activity, val tts: Ref.ObjectRef<TextToSpeech?>, val voice: Ref.ObjectRef<Voice?>, val dialog: Dialog, val utterance: Ref.ObjectRef<String>, val speaking: Ref.BooleanRef, val queue: Ref.ObjectRef<MutableList<String>>) : TextToSpeech.OnInitListener {
  override fun onInit(status: Int) {
    // status is the engine's result code, TextToSpeech.SUCCESS or TextToSpeech.ERROR.
    CrewBuilder.onLambda80(activity,tts,voice,dialog,utterance,speaking,queue,status);
  }
}
