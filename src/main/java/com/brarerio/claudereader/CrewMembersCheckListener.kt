/*
 * Routes checked-state changes from a compound button to CrewMembers.onChecked, passing the
 * thirteen captured values first and then the button and its new checked state.
 */
package com.brarerio.claudereader

import android.view.ContextThemeWrapper
import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

internal class CrewMembersCheckListener(
    private val `$stale`: Ref.ObjectRef<*>,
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
     * The button parameter is nullable and is passed on as is. The density and theme wrapper are
     * fixed at construction, while the Ref holders may be reassigned elsewhere between events.
     */
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        CrewMembers.onChecked(
            `$stale`,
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
