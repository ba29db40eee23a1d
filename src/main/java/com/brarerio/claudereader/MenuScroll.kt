/*
 * Overrides the parent's height constraint with AT_MOST maxH, so the menu wraps its content up to
 * that cap.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.ScrollView

/** Scroll container whose height is capped at [maxH] so tall menu pages scroll inside it. */
class MenuScroll(activity: Activity, private val maxH: Int) : ScrollView(activity) {
    override fun onMeasure(w: Int, h: Int) =
        super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST))
}
