/*
 * Builds the phone's screens for browsing, rating and publishing crews in a gallery and for
 * sharing crews with other people. Every screen is driven by requests to the PC through
 * PcControl.call. The callback of each request opens the next panel or sheet, so control moves as
 * a chain of callbacks. No state is kept between screens beyond what the closures capture from
 * earlier replies. Steps that change things ask for confirmation first. Install, publish and use
 * send back the receipt from the reply the user just reviewed, together with confirmed=true.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

internal object PcGallery {
    // Object entries of the array; anything that is not a JSON object is skipped.
    private fun rows(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    /**
     * Panels go through PcMaintenance; with the default empty action list the panel only shows
     * text.
     */
    private fun show(a: Activity, title: String, text: String, actions: List<Pair<String, () -> Unit>> = emptyList()) = PcMaintenance.panel(a, title, text, actions)
    private fun confirm(a: Activity, title: String, text: String, label: String, action: () -> Unit) = PcMaintenance.confirm(a, title, text, label, action)
    /**
     * Builds the shared detail tail used by gallery, publish and sharing reviews. The Jobs and
     * Plugin parts lines always appear, even with nothing after the colon. For example, jobs
     * [{name:"a"},{name:"b"}] gives "Jobs: a, b", and a component {id:"x",version:"2"} gives "x
     * 2".
     */
    private fun contents(x: JSONObject): String = buildString {
        append("\n\nJobs: " + rows(x.optJSONArray("jobs")).joinToString { it.optString("name") })
        append("\nPlugin parts: " + rows(x.optJSONArray("components")).joinToString { "${it.optString("id")} ${it.optString("version")}" })
        // Setup entries are read as plain strings by index, not as objects, and the line is left
        // out entirely when the array is absent.
        x.optJSONArray("setup")?.let { s -> append("\nSetup: " + (0 until s.length()).joinToString { s.optString(it) }) }
        // Each instruction becomes its own block, with the path on one line and its text below,
        // separated from the previous block by a blank line.
        rows(x.optJSONArray("instructions")).forEach { append("\n\n${it.optString("path")}\n${it.optString("text")}") }
    }

    /**
     * Shows one text box per name, using the name as both hint and accessibility label. On
     * Continue, done gets the trimmed texts in the same order as names, which is why callers read
     * v[0], v[1] and so on by position. Cancel calls nothing.
     */
    private fun fields(a: Activity, title: String, names: List<String>, done: (List<String>) -> Unit) {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        val inputs = names.map { name -> EditText(a).also { it.hint = name; it.contentDescription = name; box.addView(it) } }
        Drawer(a).apply { setTitle(title); setView(ScrollView(a).apply { addView(box) }); setNegativeButton("Cancel", null); setPositiveButton("Continue") { _, _ -> done(inputs.map { it.text.toString().trim() }) }; show() }
    }

    private fun chooseCrew(a: Activity, p: Prefs, title: String, done: (String) -> Unit) {
        // Crews come from the list cached in Prefs, not from a fresh request. Malformed JSON
        // counts as an empty list and shows the not-sent message.
        val crews = try { rows(JSONArray(p.crewsJson)) } catch (_: Exception) { emptyList() }
        if (crews.isEmpty()) { show(a, title, "The PC has not sent a crew list yet."); return }
        // The label prefers the recipe name and falls back to the crew id, both when recipe is
        // missing and when it has no name.
        Sheets.choiceSheet(a, title, crews.map { crew -> MenuEntry(crew.optJSONObject("recipe")?.optString("name", crew.optString("id")) ?: crew.optString("id"), R.drawable.ic_people) { done(crew.getString("id")) } })
    }

    fun open(a: Activity, p: Prefs, cursor: String? = null) {
        // The cursor is sent only when paging; the first call sends an empty object.
        PcControl.call(a, p, "gallery.list", JSONObject().also { if (cursor != null) it.put("cursor", cursor) }) { r ->
            val entries = rows(r.optJSONArray("entries"))
            val actions = entries.map { e -> "${e.optString("title")} by ${e.optString("authorName")}${if (e.optBoolean("reviewed")) " (reviewed)" else " (not reviewed)"}" to { details(a, p, e.getString("id")) } }.toMutableList()
            // org.json returns the text "null" for a JSON null, so the isNull check keeps Show
            // more from appearing on the last page. Show more replaces the panel with the next
            // page rather than appending to it.
            if (!r.optString("nextCursor").isNullOrBlank() && !r.isNull("nextCursor")) actions.add("Show more" to { open(a, p, r.getString("nextCursor")) })
            actions.add("Publish a crew" to { publish(a, p) })
            show(a, "Find crews", if (entries.isEmpty()) "No one has put a crew here yet. You can be the first: publish one of yours below." else "Ready-made crews and plugins that other PocketCrew users made. Tap one to see exactly what it does before you add it to your PC. \"Reviewed\" applies to that exact version.", actions)
        }
    }

    private fun details(a: Activity, p: Prefs, id: String) {
        PcControl.call(a, p, "gallery.details", JSONObject().put("id", id)) { x ->
            val e = x.optJSONObject("entry") ?: return@call
            val actions = mutableListOf<Pair<String, () -> Unit>>()
            // Install is offered only when the PC reported no problem and issued a receipt.
            // Echoing that receipt ties the install to the version shown here.
            if (x.optString("problem").isBlank() && x.optString("receipt").isNotBlank()) {
                actions.add("Install on the PC" to {
                    confirm(a, "Install ${e.optString("title")}?", "Adds a separate crew on your PC. Plugin parts still ask for permission before running.", "Install") {
                        PcControl.call(a, p, "gallery.install", JSONObject().put("id", id).put("receipt", x.getString("receipt")).put("confirmed", true)) { show(a, "Find crews", "Added to your PC. It shows in the crew picker once the PC sends its updated list.") }
                    }
                })
            }
            // The user's own entries get Take it down instead of a rating option.
            if (!e.optBoolean("mine")) actions.add("Rate this entry" to {
                // For n=3 the label is "★★★☆☆", with "3 stars" as the spoken text.
                Sheets.choiceSheet(a, "Your rating", (1..5).map { n -> MenuEntry("★".repeat(n) + "☆".repeat(5 - n), R.drawable.ic_thumb_up_outline, null, false, if (n == 1) "1 star" else "$n stars") { PcControl.call(a, p, "gallery.rate", JSONObject().put("id", id).put("stars", n)) { show(a, "Find crews", "Rating saved.") } } })
            }) else actions.add("Take it down" to { confirm(a, "Take this crew down?", "People can no longer find it. Copies already added stay where they are.", "Take it down") { PcControl.call(a, p, "gallery.remove", JSONObject().put("id", id)) { open(a, p) } } })
            // When there is no problem, that line stays blank before the contents tail.
            show(a, e.optString("title"), "By ${e.optString("authorName")}\n${e.optString("authorUrl")}\nVersion ${e.optString("version")}\n${if (e.optBoolean("reviewed")) "Reviewed" else "Not reviewed"}\n${e.optString("description")}\nRating ${e.optDouble("rating", 0.0)} (${e.optInt("ratingCount")})\n${x.optString("problem")}${contents(x)}", actions)
        }
    }

    private fun publish(a: Activity, p: Prefs) {
        // The order is: pick a crew, fill in the metadata, ask the PC to prepare it, review the
        // preview, confirm, then publish.
        chooseCrew(a, p, "Publish which crew?") { crew ->
            fields(a, "About your crew", listOf("Title", "What it does", "Author name", "Author HTTPS link")) { v ->
                val meta = JSONObject().put("title", v[0]).put("description", v[1]).put("authorName", v[2]).put("authorUrl", v[3])
                val prepare = JSONObject().put("crew", crew).put("meta", meta)
                PcControl.call(a, p, "gallery.prepare", prepare) { r ->
                    val preview = r.optJSONObject("preview") ?: return@call
                    show(a, "Review public crew", "${preview.optString("title")}\nBy ${preview.optString("authorName")}\n${preview.optString("description")}${contents(preview)}\n\nAnyone using Find crews can see and add this. Chats, Pins, work orders, private settings and sign-ins stay private.", listOf("Publish publicly" to {
                        confirm(a, "Publish for everyone?", "Anyone using Find crews can see and add this exact crew.", "Publish") {
                            // The prepare payload is copied through toString. Adding receipt and
                            // confirmed to the copy leaves prepare untouched, so tapping Publish
                            // again resends the same base request.
                            PcControl.call(a, p, "gallery.publish", JSONObject(prepare.toString()).put("receipt", preview.getString("receipt")).put("confirmed", true)) { show(a, "Find crews", "Published. Others can find it now. It shows as not reviewed until it is checked.") }
                        }
                    }))
                }
            }
        }
    }

    fun shared(a: Activity, p: Prefs) {
        PcControl.call(a, p, "sharing.list") { r ->
            val actions = mutableListOf<Pair<String, () -> Unit>>()
            // Each row keeps its whole JSON object, so the shared crew screen works from the list
            // data without refetching.
            rows(r.optJSONArray("crews")).forEach { c -> actions.add("${c.optString("title")} (${c.optString("role")})" to { sharedCrew(a, p, c) }) }
            // Both join and share reload this list on success, so new rows appear right away.
            actions.add("Join with an invite" to { fields(a, "Join a shared crew", listOf("Whole invite")) { v -> confirm(a, "Join this shared crew?", "The PC checks the recipient and the owner's key before joining.", "Join") { PcControl.call(a, p, "sharing.join", JSONObject().put("code", v[0])) { shared(a, p) } } } })
            actions.add("Share one of your crews" to { chooseCrew(a, p, "Share which crew?") { crew -> confirm(a, "Start sharing this crew?", "You stay the owner. Only the crew definition is shared. Invite each person separately. Your chats, private settings and sign-ins stay private.", "Share") { PcControl.call(a, p, "sharing.share", JSONObject().put("crew", crew)) { shared(a, p) } } } })
            // When the PC does not send "me", the ID shows as "not available".
            show(a, "Shared crews", "Your sharing ID: ${r.optString("me", "not available")}\nGive this ID to someone who wants to invite you. Invitations must be sent by you.", actions)
        }
    }

    /**
     * Owners can invite, remove members, send versions and stop sharing. Everyone else can only
     * send changes, when an editor, or forget the crew. Checking for a new version is offered to
     * both while access remains.
     */
    private fun sharedCrew(a: Activity, p: Prefs, c: JSONObject) {
        val id = c.getString("id"); val owner = c.optString("role") == "owner"
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // Sends "sharing.<action>" for this shared crew, then reopens the shared crews list.
        fun run(action: String, payload: JSONObject = JSONObject()) = PcControl.call(a, p, "sharing.$action", payload.put("id", id)) { shared(a, p) }
        // The check reply is read in order: removed or waiting first, then upToDate, then a
        // missing receipt, and only then the full review.
        if (!c.optBoolean("removed")) actions.add("Check and review version" to {
            PcControl.call(a, p, "sharing.check", JSONObject().put("id", id)) { x ->
                if (x.optBoolean("removed") || x.optBoolean("waiting")) show(a, "Shared crew", if (x.optBoolean("removed")) "You no longer have access." else "The owner's PC has not sent this crew yet. Check again later.")
                else if (x.optBoolean("upToDate")) show(a, "Shared crew", "You already have the latest version.")
                else if (x.optString("receipt").isBlank()) show(a, "Shared crew", "The PC did not return a complete review. Check its window before trying again.")
                else show(a, "Review shared version", "Version ${x.optString("version")}\nSent by ${x.optString("by")}. The PC verifies its signature. Replaces this shared copy or adds a separate crew. Chats stay.${contents(x)}", listOf("Use this version" to { confirm(a, "Use this shared version?", "Accept the version you just reviewed on your PC.", "Use version") { run("use", JSONObject().put("receipt", x.getString("receipt")).put("confirmed", true)) } }))
            }
        })
        if (owner) {
            actions.add("Invite someone" to { fields(a, "Invite", listOf("Their sharing ID")) { v ->
                Sheets.choiceSheet(a, "Choose their role", listOf("Can use" to R.drawable.ic_people, "Can use and edit" to R.drawable.ic_edit).mapIndexed { i, (label, icon) -> MenuEntry(label, icon) {
                    confirm(a, "Create this invite?", "${v[0]} can ${if (i == 0) "use" else "use and edit"} this crew. You must send the invite yourself.", "Create invite") {
                        // The PC only returns a code. The user has to pass it on, which the
                        // message states.
                        PcControl.call(a, p, "sharing.invite", JSONObject().put("id", id).put("recipient", v[0]).put("role", if (i == 0) "reader" else "editor")) { x -> show(a, "Send this invite yourself", "${x.optString("code")}\n\nWorks once, only for that sharing ID. No message was sent.") }
                    }
                } })
            } })
            // Each member gets its own Remove action, keyed by the member's account.
            rows(c.optJSONArray("members")).forEach { m -> actions.add("Remove ${m.optString("account")}" to { confirm(a, "Remove this person?", "Access to future content ends now. Copies they already have remain.", "Remove") { run("remove", JSONObject().put("member", m.getString("account"))) } }) }
            actions.add("Send latest crew version" to {
                // The owner first sees the preview from the PC. The later send carries only the
                // crew id and no receipt.
                PcControl.call(a, p, "sharing.preview", JSONObject().put("id", id)) { r ->
                    val preview = r.optJSONObject("preview") ?: return@call
                    show(a, "Review version to send", "Version ${preview.optString("version")}${contents(preview)}", listOf("Send to crew members" to { confirm(a, "Send to current members?", "The shared crew definition goes to everyone in this shared crew. No chats or account connections are shared.", "Send version") { run("send") } }))
                }
            })
            actions.add("Stop sharing" to { confirm(a, "Stop sharing?", "Everyone loses further access. Your own crew and previously installed copies remain.", "Stop sharing") { run("stop") } })
        } else {
            // Send my changes appears only for an editor who still has access and has a local crew
            // linked through crewId.
            if (!c.optBoolean("removed") && c.optString("role") == "editor" && c.optString("crewId").isNotBlank()) {
                actions.add("Send my changes" to { confirm(a, "Send your crew changes?", "Everyone in this shared crew gets your version, signed by you.", "Send changes") { run("changes") } })
            }
            actions.add("Forget shared crew" to { confirm(a, "Forget this shared crew?", "Removes it from this list. Your installed copy stays.", "Forget") { run("forget") } })
        }
        // The problem line is blank when the row has none. Removed crews show an ended-access note
        // instead of the review reminder.
        show(a, c.optString("title"), "Your role: ${c.optString("role")}\n${c.optString("problem")}\n${if (c.optBoolean("removed")) "Access has ended. Your installed copy remains." else "Review a version before using it."}", actions)
    }
}
