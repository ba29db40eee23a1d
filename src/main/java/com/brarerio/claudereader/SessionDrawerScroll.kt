/*
 * Caps measured height at 72% of display height, recomputed on each measure; e.g. a 2000px screen
 * gives at most 1440px.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.ScrollView

/** Drawer scroller whose height is capped at 72% of the screen height. */
class SessionDrawerScroll(activity: Activity) : ScrollView(activity) {
    override fun onMeasure(w: Int, h: Int) = super.onMeasure(w, MeasureSpec.makeMeasureSpec(
        (resources.displayMetrics.heightPixels * 0.72f).toInt(), MeasureSpec.AT_MOST))
}
