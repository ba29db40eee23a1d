/*
 * Limits the measured height to maxH: an AT_MOST spec lets short content stay small while taller
 * content scrolls.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.ScrollView

/** Scroll container whose height is capped at [maxH] so a long list scrolls inside it. */
class ChoiceSheetScroll(activity: Activity, private val maxH: Int) : ScrollView(activity) {
    override fun onMeasure(w: Int, h: Int) =
        super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST))
}
