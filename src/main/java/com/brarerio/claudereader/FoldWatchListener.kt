/*
 * Runs once, after the layout that follows a fold change. It compares each view's current top with
 * the top stored in before, collects the views that moved, and animates them from their old
 * offsets back to zero. When views are being hidden and the frame's top edge rose, the bitmap
 * taken earlier is split into horizontal strips and drawn as a FoldShot in the root's overlay,
 * each strip shifting with the boundary below it, while the chat is clipped and the overlay view
 * slides. applyFrame sets every piece for one fraction, which runs from 1 to 0. The running
 * animator is stored in activity.foldAnim.
 */
package com.brarerio.claudereader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import com.brarerio.claudereader.MainActivity.FoldShot

/** After the fold's relayout, slides the moved rows from their old places
 *  and moves the picture taken before the change out of the way. */
class FoldWatchListener(
    private val root: LinearLayout,
    private val activity: MainActivity,
    private val before: Map<View, Int>,
    private val edgeOld: Int,
    private val frame: ViewGroup,
    private val shot: Bitmap?,
    private val back: List<View>,
    private val hiding: List<View>?,
    private val overlay: LinearLayout?
) : ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        /**
         * Fraction 1 puts everything at its pre-layout offset and 0 at the new layout, while the
         * back views fade in as the fraction falls; a row with dy 40 sits at translationY 20 at
         * fraction 0.5.
         */
        private fun applyFrame(
            moves: List<Pair<View, Float>>,
            back: List<View>,
            edge: Float,
            activity: MainActivity,
            overlay: LinearLayout?,
            shot: FoldShot?,
            root: LinearLayout,
            fraction: Float
        ) {
            moves.forEach { (v, dy) -> v.translationY = dy * fraction }
            back.forEach { it.alpha = 1f - fraction }
            if (edge > 0f) {
                // Clip off the top of the chat while the edge slides.
                activity.chat.clipBounds = Rect(
                    0, (edge * fraction).toInt(), activity.chat.width, activity.chat.height
                )
                overlay?.translationY = edge * fraction
            }
            // The root is invalidated so the overlay drawable repaints at the new fraction.
            shot?.let {
                it.at(fraction)
                root.invalidate()
            }
        }
    }

    override fun onGlobalLayout() {
        // Detached first so the work runs for one layout pass only; the activity's foldWatch
        // reference is dropped as well.
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.foldWatch = null

        val moves = mutableListOf<Pair<View, Float>>()
        before.forEach { (v, oldTop) ->
            // Visible views that shifted slide from their old top.
            if (v !== frame && v.visibility == View.VISIBLE && v.top != oldTop &&
                (hiding != null || v.bottom > frame.top)
            ) {
                // dy is the old top minus the new, so a row now 30px lower gets dy -30 and starts
                // drawn at its old place. Without hiding, rows ending above the frame's top are
                // skipped.
                moves += v to (oldTop - v.top).toFloat()
            }
        }
        // A positive edge means the frame's top moved up by that many pixels; cut keeps it only
        // while views are hidden, and otherwise there is no clip, no overlay slide and no picture.
        val edge = edgeOld - frame.top
        val cut = if (hiding != null && edge > 0f) edge.toFloat() else 0f
        var pic: FoldShot? = null
        // Only moved rows lying wholly above the frame's top become boundaries, each as (old top,
        // old bottom, dy), sorted by old top, with a last boundary at the old edge moving by cut.
        if (shot != null && cut > 0f) {
            // Each picture strip shifts like the boundary below it.
            val cuts = moves
                .filter { (v, _) -> v.bottom <= frame.top }
                .map { (v, dy) -> Triple(before.getValue(v), before.getValue(v) + v.height, dy) }
                .sortedBy { it.first } + Triple(edgeOld, edgeOld, cut)
            var prev: Triple<Int, Int, Float>? = null
            val parts = ArrayList<FoldShot.Part>()
            // Each part spans from the previous boundary's old bottom (or 0) to the next
            // boundary's old top, and carries both neighbours' data. E.g. (100,150,-20) then
            // (300,300,60) give parts 0–100 and 150–300; empty gaps are skipped.
            for (c in cuts) {
                val start = prev?.second ?: 0
                if (c.first > start) {
                    parts += FoldShot.Part(start, c.first, c.third, prev?.second, prev?.third)
                }
                prev = c
            }
            // The drawable covers the whole root and sits in its overlay, above the children.
            pic = FoldShot(shot, parts)
            pic.setBounds(0, 0, root.width, root.height)
            root.overlay.add(pic)
        } else {
            // When no picture is needed, the bitmap is recycled at once.
            shot?.recycle()
        }
        // Nothing moved, faded or cut, so no animation is started.
        if (moves.isEmpty() && back.isEmpty() && cut == 0f) return

        // Applied at fraction 1 before the start, so no frame shows the new positions ahead of the
        // animator's first update.
        applyFrame(moves, back, cut, activity, overlay, pic, root, 1f)
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 250L
            interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
            addUpdateListener {
                applyFrame(moves, back, cut, activity, overlay, pic, root, it.animatedValue as Float)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    // Forced to 0 so the views end exactly at their layout places; then the clip
                    // is lifted, and the picture is removed and its bitmap recycled.
                    applyFrame(moves, back, cut, activity, overlay, pic, root, 0f)
                    if (cut > 0f) activity.chat.clipBounds = null
                    pic?.let {
                        root.overlay.remove(it)
                        it.bmp.recycle()
                    }
                    // Cleared only if it still holds this animator, so a newer animation stored
                    // there is kept.
                    if (activity.foldAnim === a) activity.foldAnim = null
                }
            })
            start()
            activity.foldAnim = this
        }
    }
}
