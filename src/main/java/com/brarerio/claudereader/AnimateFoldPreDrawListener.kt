/*
 * Registered as a pre-draw listener, it cancels draws while the root waits on a layout, then
 * removes itself.
 */
package com.brarerio.claudereader

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** Holds back drawing for up to four frames while the root still has a
 *  layout pending, then lets drawing go on. */
class AnimateFoldPreDrawListener(
    private val root: LinearLayout,
    private val holds: Ref.IntRef
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Post-increment on the shared count: starting from 0, counts 0 to 3 hold, so at most four
        // frames are skipped before drawing resumes.
        if (root.isLayoutRequested && holds.element++ < 4) {
            return false
        }
        root.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
