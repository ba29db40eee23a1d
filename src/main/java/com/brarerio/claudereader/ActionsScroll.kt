/*
 * Caps the scroll view's measured height at maxH by replacing the parent's height spec with an
 * AT_MOST spec.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.ScrollView

/** Scroll container whose height is capped at [maxH] so a long list scrolls inside it. */
class ActionsScroll(activity: Activity, private val maxH: Int) : ScrollView(activity) {
    override fun onMeasure(w: Int, h: Int) =
        super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST))
}
