/*
 * Lets code that expects a String callback send each message, along with the captured view, to
 * CrewSkills.say. Each message passed to invoke goes to CrewSkills.say with the same captured view,
 * and nothing is kept between calls.
 */
package com.brarerio.claudereader

import android.widget.TextView

/** Reference to [CrewSkills.say] bound to the status view. */
internal class CrewSkillsSay(
    val status: TextView,
) : Function1<String, Unit> {
    override fun invoke(msg: String) {
        CrewSkills.say(status, msg)
    }
}
