/*
 * Lets a finger drag a row through a vertical list. The row lifts on touch and follows the pointer
 * through translationY. Once it is pulled past half a neighbour's height, it swaps places with
 * that neighbour through Sheets.arrangeTabsMove. On release it animates back into its slot.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Drag handle: grab anywhere on the row to move it up/down the list. */
class ArrangeTabsTouchListener(
    private val row: LinearLayout,
    private val a: Activity,
    private val list: LinearLayout,
    private val moreLine: TextView
) : View.OnTouchListener {
    /**
     * Raw screen Y of the previous event; raw coordinates stay steady while the row itself moves
     * under the finger.
     */
    var lastY = 0f
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = e.rawY
                row.elevation = Sheets.dp(a, 6)
                row.setBackgroundColor(Pal.surface)
                // Stops the enclosing scroll view from taking over the drag.
                v.parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                row.translationY += e.rawY - lastY
                lastY = e.rawY
                val i = list.indexOfChild(row)
                val up = list.getChildAt(i - 1)
                val down = list.getChildAt(i + 1)
                if (row.translationY < 0f && up != null && -row.translationY > up.height / 2f) {
                    Sheets.arrangeTabsMove(list, moreLine, row, -1)
                    // After the swap the row's slot sits one neighbour height higher, so the
                    // offset is rebased; e.g. -70 with a 100px neighbour becomes 30.
                    row.translationY += up.height
                } else if (row.translationY > 0f && down != null && row.translationY > down.height / 2f) {
                    Sheets.arrangeTabsMove(list, moreLine, row, 1)
                    row.translationY -= down.height
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                row.animate().translationY(0f).setDuration(120).withEndAction {
                    row.elevation = 0f
                    row.background = null
                }.start()
            }
        }
        return true
    }
}
