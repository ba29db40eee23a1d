/*
 * Listens for a compound button's checked state to change and hands the captured spec, member and
 * inbox maps, shared Ref holders, theme wrapper and density to CrewMembers.onSpecChecked, adding
 * the button and its new state.
 */
package com.brarerio.claudereader

import android.view.ContextThemeWrapper
import android.widget.CompoundButton
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewMembersSpecCheckListener(
    private val `$stale`: Ref.ObjectRef<*>,
    private val `$spec`: JSONObject,
    private val `$members`: Map<*, *>,
    private val `$inbox`: LinkedHashMap<*, *>,
    private val `$paste`: Ref.ObjectRef<*>,
    private val `$pasteActiveRibbon`: Ref.ObjectRef<*>,
    private val `$relayPending`: Ref.BooleanRef,
    private val `$pendingTrail`: Ref.ObjectRef<*>,
    private val `$pendingAwaiting`: Ref.ObjectRef<*>,
    private val `$activityRow`: Ref.ObjectRef<*>,
    private val `$activityGlyph`: Ref.ObjectRef<*>,
    private val `$ui`: ContextThemeWrapper,
    private val `$density`: Float,
    private val `$activityLabel`: Ref.ObjectRef<*>,
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Unlike CrewMembersCheckListener, this passes the spec object second. Otherwise the captured
     * arguments follow the same order, and the button and the checked flag are always the final
     * two.
     */
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        CrewMembers.onSpecChecked(
            `$stale`,
            `$spec`,
            `$members`,
            `$inbox`,
            `$paste`,
            `$pasteActiveRibbon`,
            `$relayPending`,
            `$pendingTrail`,
            `$pendingAwaiting`,
            `$activityRow`,
            `$activityGlyph`,
            `$ui`,
            `$density`,
            `$activityLabel`,
            button,
            checked
        )
    }
}
