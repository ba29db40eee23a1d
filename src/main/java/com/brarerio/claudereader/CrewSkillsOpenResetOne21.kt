/*
 * Each message passed to invoke goes to CrewSkills.say with the same captured view, and nothing is
 * kept between calls.
 */
package com.brarerio.claudereader

import android.widget.TextView

/** Reference to [CrewSkills.say] bound to the status view. */
internal class CrewSkillsOpenResetOne21(
    val status: TextView,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        CrewSkills.say(status, p1)
    }
}
