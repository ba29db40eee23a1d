/*
 * Gives screen-reader users the same reordering as dragging: each row exposes Move up and Move
 * down actions that call Sheets.arrangeTabsMove with -1 or 1.
 */
package com.brarerio.claudereader

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView

/** Accessibility stand-in for dragging: "Move up"/"Move down" actions on each row. */
class ArrangeTabsAccessibilityDelegate(
    private val list: LinearLayout,
    private val moreLine: TextView
) : View.AccessibilityDelegate() {
    /**
     * Both actions are offered on every row, including the first and last.
     */
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction(R.id.tabMoveUp, "Move up"))
        info.addAction(AccessibilityNodeInfo.AccessibilityAction(R.id.tabMoveDown, "Move down"))
    }

    /**
     * Returns true for the two move actions after moving the host row; any other action id falls
     * through to the default handling.
     */
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
        when (action) {
            R.id.tabMoveUp -> {
                Sheets.arrangeTabsMove(list, moreLine, host, -1)
                true
            }
            R.id.tabMoveDown -> {
                Sheets.arrangeTabsMove(list, moreLine, host, 1)
                true
            }
            else -> super.performAccessibilityAction(host, action, args)
        }
}
