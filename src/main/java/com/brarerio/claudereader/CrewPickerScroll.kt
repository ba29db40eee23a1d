/*
 * Measures with an AT_MOST maxH height spec, ignoring the parent's height, so the list grows until
 * maxH and then scrolls.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.ScrollView

/** Scroll container whose height is capped at [maxH] so a long list scrolls inside it. */
class CrewPickerScroll(activity: Activity, private val maxH: Int) : ScrollView(activity) {
    override fun onMeasure(w: Int, h: Int) =
        super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST))
}
