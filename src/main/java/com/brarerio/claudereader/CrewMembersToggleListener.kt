/*
 * Passes toggle events from a compound button to CrewMembers.onToggled together with the thirteen
 * captured values, leaving all behaviour to that method.
 */
package com.brarerio.claudereader

import android.view.ContextThemeWrapper
import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

internal class CrewMembersToggleListener(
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
     * Captured values come first in a fixed order, then the button, which may be null, then the
     * new checked flag. The Ref holders are shared by reference, so state that onToggled writes
     * into them persists for later events and for other holders.
     */
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        CrewMembers.onToggled(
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
