/*
 * Packages everything CrewMembers.runRefresh needs into a Runnable, so a refresh can be scheduled
 * and run later. It captures the activity, prefs, spec, dialog, two single-argument functions,
 * several maps and many shared Ref holders. When run, it passes them on in declaration order.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.view.ContextThemeWrapper
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CrewMembersRefreshTask(
    private val `$activity`: Activity,
    private val `$prefs`: Prefs,
    private val `$spec`: JSONObject,
    private val `$stale`: Ref.BooleanRef,
    private val `$dialog`: Dialog,
    private val `$refresh`: Function1<*, *>,
    private val `$relay`: Function1<*, *>,
    private val `$members`: Ref.ObjectRef<*>,
    private val `$inbox`: Ref.ObjectRef<*>,
    private val `$paste`: Map<*, *>,
    private val `$pasteActiveRibbon`: LinkedHashMap<*, *>,
    private val `$relayPending`: Ref.ObjectRef<*>,
    private val `$pendingTrail`: Ref.ObjectRef<*>,
    private val `$pendingAwaiting`: Ref.ObjectRef<*>,
    private val `$activityRow`: Ref.ObjectRef<*>,
    private val `$activityGlyph`: Ref.ObjectRef<*>,
    private val `$activityDetail`: Ref.ObjectRef<*>,
    private val `$activityBadge`: Ref.ObjectRef<*>,
    private val `$ui`: ContextThemeWrapper,
    private val `$density`: Float,
    private val `$activityLabel`: Ref.ObjectRef<*>,
) : Runnable {
    /**
     * The stale flag is a shared BooleanRef, so a value set on it before or during the run is
     * visible to every holder of that Ref. The two Function1 fields are passed as objects and are
     * not called here.
     */
    override fun run() {
        CrewMembers.runRefresh(
            `$activity`,
            `$prefs`,
            `$spec`,
            `$stale`,
            `$dialog`,
            `$refresh`,
            `$relay`,
            `$members`,
            `$inbox`,
            `$paste`,
            `$pasteActiveRibbon`,
            `$relayPending`,
            `$pendingTrail`,
            `$pendingAwaiting`,
            `$activityRow`,
            `$activityGlyph`,
            `$activityDetail`,
            `$activityBadge`,
            `$ui`,
            `$density`,
            `$activityLabel`
        )
    }
}
