/*
 * Runs one Android speech recognition at a time. It reports the top result through onText, then
 * calls onDone with 0 or the recognizer's error code. Around each session it mutes the
 * notification and system streams, plus music when nothing is playing, to silence the start and
 * error beeps, then restores them shortly after. The set of streams it muted is written to shared
 * preferences on every change, so a new instance can unmute what an earlier one left muted. Call
 * start, then finish or cancel, and destroy at the end.
 */
package com.brarerio.claudereader

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

// Speech recognition, with the recognizer's beeps muted where possible.

class Ear(
    private val ctx: Context,
    private val onText: (String) -> Unit,
    private val onDone: (errCode: Int) -> Unit, // 0 = heard something
) {
    private val audio = ctx.getSystemService(AudioManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())
    private var rec: SpeechRecognizer? = null
    var listening = false
        private set
    private var quiet = false
    private val beepStreams = listOf(
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_SYSTEM,
    )
    /**
     * Holds only the streams this instance muted; unmute restores these and nothing else.
     */
    private val mutedNow = mutableSetOf<Int>()
    private val saved = ctx.getSharedPreferences("beeps", Context.MODE_PRIVATE)
    // Unmute whatever streams a previous instance left muted.
    init {
        // This runs before this instance mutes anything, and saveMuted then replaces the stored
        // set with the current empty one.
        for (str in saved.getStringSet("muted", emptySet()) ?: emptySet()) str.toIntOrNull()?.let { setMute(it, false) }
        saveMuted()
    }
    private val unmuteLater = Runnable { unmute() }
    // When set, muted streams stay muted after listening ends.
    var keepMuted = false
    var onPartial: ((String) -> Unit)? = null   // partial hypotheses as you speak

    fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)

    // Remember which streams we darkened, so a crashed recorder can't leave them dark.
    private fun saveMuted() =
        saved.edit().putStringSet("muted", mutedNow.map { it.toString() }.toSet()).apply()

    /**
     * Returns true only if the volume call did not throw, so a failed mute is never recorded in
     * mutedNow.
     */
    private fun setMute(stream: Int, mute: Boolean) = try {
        audio.adjustStreamVolume(stream, if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0); true
    } catch (_: Exception) { false }

    private fun muteBeeps() {
        // Cancels any pending delayed unmute, so it can't undo this new muting.
        main.removeCallbacks(unmuteLater)
        // Mute the beep streams, and music too unless something is playing.
        val streams = beepStreams.toMutableList()
        if (!audio.isMusicActive) streams.add(AudioManager.STREAM_MUSIC)
        for (s in streams) {
            // Streams already muted, by this instance or by the user, are skipped, so a later
            // unmute won't turn on a stream the user had silenced.
            if (s in mutedNow || audio.isStreamMute(s)) continue
            if (setMute(s, true)) mutedNow.add(s)
        }
        saveMuted()
    }

    private fun unmute() {
        main.removeCallbacks(unmuteLater)
        if (mutedNow.isEmpty()) return
        for (s in mutedNow) setMute(s, false)
        mutedNow.clear()
        saveMuted()
    }

    /**
     * Restores the streams after 700 ms; a repeat call restarts the delay instead of stacking a
     * second one.
     */
    private fun unmuteSoon() { main.removeCallbacks(unmuteLater); main.postDelayed(unmuteLater, 700) }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) { if (mutedNow.isNotEmpty() && !keepMuted) unmuteSoon() } // give the beep time to pass
        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            if (text.isNotBlank()) onPartial?.invoke(text)
        }
        override fun onResults(results: Bundle?) {
            listening = false
            if (!keepMuted) unmute()                             // restore the muted streams
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            if (text.isNotBlank()) onText(text)
            onDone(0)
        }
        override fun onError(error: Int) {
            listening = false
            // When quiet is off, nothing was muted for this session, so the error beep stays
            // audible.
            if (quiet && !keepMuted) { muteBeeps(); unmuteSoon() } // mute the error beep, then restore
            onDone(error)
        }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    // longSilence: wait for 10 seconds of silence before ending. Beeps are muted
    // unless longSilence is set without keepMuted.
    fun start(longSilence: Boolean) {
        if (listening) return
        // quiet is false only for longSilence without keepMuted; onError reads it to decide
        // whether to mute the error beep.
        quiet = !longSilence || keepMuted
        if (quiet) muteBeeps()
        // The recognizer is created on first use and reused until destroy.
        val r = rec ?: SpeechRecognizer.createSpeechRecognizer(ctx).also {
            it.setRecognitionListener(listener); rec = it
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // Partial results are requested only when onPartial is set.
        if (onPartial != null) intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        if (longSilence) {
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000L)
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10000L)
        }
        // Set before startListening, so a second start call returns early.
        listening = true
        r.startListening(intent)
    }

    /**
     * stopListening ends the capture; the result still arrives through onResults, which clears
     * listening.
     */
    fun finish() { if (listening) rec?.stopListening() }   // hear what you have, now
    /**
     * Unmutes even when not listening, and regardless of keepMuted.
     */
    fun cancel() { if (listening) { listening = false; rec?.cancel() }; unmute() }

    /**
     * After destroy, the next start builds a new recognizer.
     */
    fun destroy() { cancel(); rec?.destroy(); rec = null }
}
