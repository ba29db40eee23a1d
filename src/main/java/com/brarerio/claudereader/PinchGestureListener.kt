/*
 * Drives the chat adapter's text scale from a ScaleGestureDetector; the activity's pinching flag
 * is raised when a pinch starts over the chat.
 */
package com.brarerio.claudereader

import android.graphics.Rect
import android.view.ScaleGestureDetector
import kotlin.math.abs

// Pinch zoom on chat messages: scale follows every touch event of the gesture,
// and the result is saved once at the end. The minimum increment avoids
// redraws when the pinch barely changes size.
class PinchGestureListener(
    private val activity: MainActivity
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
        // Only when the fingers are on the chat
        val r = Rect()
        // Returning false refuses the gesture, so pinches that start outside the chat's visible
        // area get no onScale calls.
        if (!activity.chat.getGlobalVisibleRect(r) || !r.contains(d.focusX.toInt(), d.focusY.toInt())) return false
        activity.pinching = true
        return true
    }

    override fun onScale(d: ScaleGestureDetector): Boolean {
        // Clamped to 0.6–2.5. A step from 1.0 by factor 1.02 changes the scale by only 0.02, so it
        // is skipped; returning false lets the detector keep accumulating the factor from the
        // older span.
        val s = (activity.adapter.scale * d.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
        if (abs(s - activity.adapter.scale) < 0.03f) return false
        activity.adapter.scale = s
        activity.adapter.notifyDataSetChanged()
        return true
    }

    override fun onScaleEnd(d: ScaleGestureDetector) {
        // Saved through setTextScale for prefs.view, once per gesture.
        activity.prefs.setTextScale(activity.prefs.view, activity.adapter.scale)
    }
}
