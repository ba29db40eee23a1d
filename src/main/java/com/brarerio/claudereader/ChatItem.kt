/*
 * One row of the chat list: a message from the PC (key "m<id>") or one of my replies (key
 * "r<id>", mine). created is in seconds.
 */
package com.brarerio.claudereader

data class ChatItem(
    val key: String,
    val mine: Boolean,
    val session: String,
    val title: String,
    val text: String,
    val md: String,
    val kind: String,
    val from: String,
    val route: String,
    val created: Long,
    val images: Int,
    val files: List<String>,
) {
    constructor(m: Message) : this("m${m.id}", false, m.session, m.title, m.text, m.md, m.kind,
        m.from, m.route, m.created, m.images, m.files)

    constructor(r: Reply) : this("r${r.id}", true, r.session, "", r.text, "", "", "", "",
        r.created, r.images, r.files)
}
