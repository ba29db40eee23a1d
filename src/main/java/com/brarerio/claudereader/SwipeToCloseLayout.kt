/*
 * Wraps a dialog's content and turns a vertical drag in direction dir, negative for up and
 * positive for down, into a dismiss gesture. onInterceptTouchEvent claims the gesture from
 * children once the movement passes slop toward dir, is mostly vertical, and no inner scroll view
 * can still scroll that way. onTouchEvent then moves the content through pull, and letGo ends the
 * drag. A VelocityTracker lives from ACTION_DOWN until release, and closing blocks all touches
 * once the exit animation starts.
 */
package com.brarerio.claudereader

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/** Drag the content toward [dir] to close the dialog, the shade dimming to match. Past a quarter
 *  of the content's height or a fling dismisses it; a fling the other way snaps it back. */
class SwipeToCloseLayout(
    context: Context,
    private val dir: Int,
    private val content: View,
    private val dim: Lazy<Float>,
    private val shade: View,
    private val d: Dialog,
    private val fling: Float,
    private val scroll: View?,
    private val slop: Int
) : FrameLayout(context) {
    var vt: VelocityTracker? = null
    var downX = 0f; var downY = 0f
    var dragging = false
    var closing = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Records the time of every touch in Sheets.touchedAt, including touches that children
        // consume.
        Sheets.touchedAt = System.currentTimeMillis()
        return super.dispatchTouchEvent(ev)
    }

    fun pull(dy: Float) {
        // Clamps to the closing direction only, so pulling the other way leaves the content in
        // place.
        val tv = if (dir < 0) minOf(0f, dy) else maxOf(0f, dy)
        content.translationY = tv
        // maxOf avoids dividing by zero before the content is laid out.
        val h = maxOf(1, content.height)
        // The dim fades linearly with distance; e.g. dim 0.6, height 400 and a 100px pull give 0.6
        // × 0.75 = 0.45.
        Sheets.setShadeDim(shade, d, dim.value * (1f - (abs(tv) / h).coerceIn(0f, 1f)))
    }

    fun letGo() {
        val h = maxOf(1f, content.height.toFloat())
        // Velocity in pixels per second, or 0 when there is no tracker.
        val flingV = vt?.apply { computeCurrentVelocity(1000) }?.yVelocity ?: 0f
        vt?.recycle(); vt = null
        val pastThreshold = abs(content.translationY) > h * 0.25f
        val flung = dir * flingV > fling
        val flungBack = flingV * dir < -fling
        // Dismisses when pulled past a quarter of the height or flung toward dir faster than
        // fling, unless flung back; e.g. height 400 and a 120px pull close at rest.
        if ((pastThreshold || flung) && !flungBack) {
            closing = true
            content.animate().translationY(dir * h).setDuration(160)
                .setUpdateListener { Sheets.setShadeDim(shade, d, dim.value * (1f - abs(content.translationY) / h).coerceIn(0f, 1f)) }
                .withEndAction { if (d.isShowing) d.dismiss() }.start()
        } else {
            content.animate().translationY(0f).setDuration(180)
                .setUpdateListener { Sheets.setShadeDim(shade, d, dim.value * (1f - abs(content.translationY) / h).coerceIn(0f, 1f)) }
                .start()
        }
        dragging = false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (closing) return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX; downY = ev.rawY; dragging = false
                content.animate().cancel()
                vt?.recycle(); vt = VelocityTracker.obtain().apply { addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                vt?.addMovement(ev)
                val dy = ev.rawY - downY
                val dx = ev.rawX - downX
                // The drag is taken only when the inner scroll can't scroll back toward its start,
                // so list scrolling wins first.
                val atScrollTop = scroll == null || !scroll.canScrollVertically(-dir)
                if (dir * dy > slop && abs(dy) > abs(dx) && atScrollTop) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (closing) return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX; downY = ev.rawY; dragging = false
                content.animate().cancel()
                vt?.recycle(); vt = VelocityTracker.obtain().apply { addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                vt?.addMovement(ev)
                val dy = ev.rawY - downY
                // Also starts a drag on direct touches that no child took.
                if (!dragging && dir * dy > slop) dragging = true
                if (dragging) pull(dy)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                vt?.addMovement(ev)
                if (dragging) letGo() else { vt?.recycle(); vt = null }
            }
        }
        return true
    }
}
