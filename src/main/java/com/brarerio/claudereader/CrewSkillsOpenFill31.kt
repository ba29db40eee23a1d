/*
 * Lets code that expects a String callback send each message, along with the captured view, to
 * CrewSkills.say.
 */
package com.brarerio.claudereader

import android.widget.TextView

/** Reference to [CrewSkills.say] bound to the status view. */
internal class CrewSkillsOpenFill31(
    val status: TextView,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        CrewSkills.say(status, p1)
    }
}
