/*
 * Keys each SessionInfo by modeFor of its session and title, going through the given list in
 * order.
 */
package com.brarerio.claudereader

// Groups sessions by their mode.
class GroupingBySessions(
    private val sessions: List<SessionInfo>
) : Grouping<SessionInfo, String> {
    override fun sourceIterator(): Iterator<SessionInfo> = sessions.iterator()
    override fun keyOf(element: SessionInfo): String = modeFor(element.session, element.title)
}
