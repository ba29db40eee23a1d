/*
 * Shows a bitmap scaled to fit and centred in the view, and records finger strokes over it in the
 * bitmap's own pixel coordinates. onSizeChanged computes the scale and offsets that onDraw applies
 * and onTouchEvent inverts. result() paints the same strokes onto a full-size copy, and marks()
 * returns a snapshot list that can start a new view.
 */
package com.brarerio.claudereader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

/** Drawn ink on top of a bitmap. Touch input is mapped back into bitmap space, so
 *  strokes are kept in bitmap coordinates. */
class DrawView(context: Context, private val picture: Bitmap, start: List<DrawStroke> = emptyList()) : View(context) {
    private val strokes = start.toMutableList()
    var colour: Int = 0xFFE53935.toInt()
    private var scale = 1f; private var dx = 0f; private var dy = 0f
    /**
     * Width grows with the larger side, e.g. a 1000 px side gives 2 + 9 = 11 bitmap pixels.
     */
    private val penWidth = 2f + maxOf(picture.width, picture.height) * 0.009f

    private fun paint(c: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = c; style = Paint.Style.STROKE
        strokeWidth = penWidth; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        // E.g. a 1080×1920 view and a 2000×1000 picture give scale min(0.54, 1.92) = 0.54 and dy =
        // (1920 − 540) / 2 = 690.
        scale = minOf(w / picture.width.toFloat(), h / picture.height.toFloat())
        dx = (w - picture.width * scale) / 2f
        dy = (h - picture.height * scale) / 2f
    }

    override fun onDraw(cv: Canvas) {
        cv.save(); cv.translate(dx, dy); cv.scale(scale, scale)
        cv.drawBitmap(picture, 0f, 0f, null)
        for (s in strokes) cv.drawPath(s.path, paint(s.colour))
        cv.restore()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val bx = (e.x - dx) / scale; val by = (e.y - dy) / scale
        when (e.actionMasked) {
            // The tiny extra segment lets a tap alone show a round dot.
            MotionEvent.ACTION_DOWN -> strokes.add(DrawStroke(colour, Path().apply { moveTo(bx, by); lineTo(bx + .1f, by) }))
            MotionEvent.ACTION_MOVE -> strokes.lastOrNull()?.path?.lineTo(bx, by)
        }
        invalidate(); return true
    }

    fun undo() { strokes.removeLastOrNull(); invalidate() }
    fun reset() { strokes.clear(); invalidate() }
    fun marks() = strokes.toList()
    fun result(): Bitmap {
        // The copy leaves the shown picture untouched, and strokes need no transform because they
        // are already in bitmap coordinates.
        val out = picture.copy(Bitmap.Config.ARGB_8888, true)
        val cv = Canvas(out)
        for (s in strokes) cv.drawPath(s.path, paint(s.colour))
        return out
    }
}
