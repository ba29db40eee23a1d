/*
 * Builds one AI's status card from the JSON in prefs.aiInfoJson in two forms: plain text lines for
 * screen readers, and a drawn view of chips, use bars and a colour key. Both lines() and view()
 * parse the same JSON and pick model and effort in the same order: session info, then panel
 * member, then the vendor's record, with vendor "sol" reading solModel. Both also read the windows
 * and kinds under plan.<vendor>. view() puts the output of lines() into its contentDescription, so
 * the two must be changed together. show() passes one view per Who to Sheets.infoSheet.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** What the AI is set to: the chat's model and thinking level, the plan
 *  use windows said plainly, and what share of that use went to work
 *  orders, group chats, solo chats and other AI talk.
 *  View logic over the Prefs JSON. */
object AiCard {

    /**
     * The vendor is the key used to look up both the ai and the plan objects. An empty vendor
     * picks the "doesn't report" wording throughout.
     */
    class Who(val name: String, val vendor: String,
              val info: SessionInfo? = null,
              /** A panel member's own model/effort; when set it is used
                *  before the vendor's recorded model/effort. */
              val member: JSONObject? = null)

    /**
     * Effort strings with no entry here go through level(), which capitalises them.
     */
    private val LEVELS = mapOf(
        "low" to "Low", "medium" to "Medium", "high" to "High",
        "xhigh" to "Extra high", "max" to "Max", "minimal" to "Minimal",
        "none" to "None", "ultra" to "Ultra")

    // Kind labels for the kinds line.
    private val KINDS = linkedMapOf(
        "order" to "work orders", "group" to "group chats",
        "solo" to "solo chats", "other" to "other")
    // Short labels for the colour key.
    private val KIND_SHORT = mapOf(
        "order" to "Work orders", "solo" to "Solo", "group" to "Group", "other" to "Other")

    /**
     * For example, "xhigh" gives "Extra high" and an unknown "turbo" gives "Turbo". An empty
     * string stays empty.
     */
    fun level(e: String): String = LEVELS[e]
        ?: e.replaceFirstChar { it.uppercase() }

    /** A readable model name from the model id. */
    fun modelName(m: String): String =
        Regex("^claude-([a-z]+)-(\\d+)-(\\d+)").find(m)?.let { r ->
            r.groupValues[1].replaceFirstChar { it.uppercase() } +
                " ${r.groupValues[2]}.${r.groupValues[3]}"
        } ?: Regex("^gpt-([\\d.]+)(.*)").find(m)?.let { r ->
            "GPT-${r.groupValues[1]}${r.groupValues[2]}"
        } ?: m.replaceFirstChar { it.uppercase() }

    /**
     * Minutes elapsed, rounded down. A negative gap is clamped to 0, so a future time reads "just
     * now". Hours are used up to 2880 minutes, so 47 h 59 min reads "47 h ago" and exactly 2880
     * minutes reads "2 days ago".
     */
    private fun ago(ms: Long, now: Long): String {
        val m = ((now - ms) / 60000).coerceAtLeast(0)
        return when {
            m < 1 -> "just now"
            m < 60 -> "$m min ago"
            m < 2880 -> "${m / 60} h ago"
            else -> "${m / 1440} days ago"
        }
    }

    /**
     * A time less than 20 hours ahead shows only the clock time. Anything later also gets a
     * weekday, e.g. "Tue 3:05 PM". The formatter uses the default locale and time zone.
     */
    private fun at(ms: Long, now: Long): String {
        val pat = if (ms - now < 20 * 3600_000.0) "h:mm a" else "EEE h:mm a"
        return SimpleDateFormat(pat, Locale.getDefault()).format(Date(ms))
    }

    /** The plain-text summary: a screen reader reads this, and the visual
     *  card below draws the same facts for anyone watching. */
    fun lines(prefs: Prefs, w: Who, now: Long = System.currentTimeMillis()):
            List<String> {
        // Missing or malformed JSON becomes an empty object, so every lookup below takes its
        // fallback branch instead of throwing.
        val root = try { JSONObject(prefs.aiInfoJson) } catch (e: Exception) { JSONObject() }
        val per = root.optJSONObject("ai") ?: JSONObject()
        val vendor = per.optJSONObject(w.vendor) ?: JSONObject()
        val out = mutableListOf<String>()
        // The chat's real model/effort beats the vendor's general setting.
        val sessionModel = w.info?.model ?: ""
        val sessionEffort = w.info?.effort ?: ""
        // optString gives "" for a missing key, so each ifEmpty falls through to the next source.
        // For example, no session model and a member model "gpt-5" gives "gpt-5". Without either,
        // the vendor record is used, or solModel when the vendor is "sol".
        val model = sessionModel.ifEmpty {
            (w.member?.optString("model") ?: "").ifEmpty {
                if (w.vendor == "sol") per.optString("solModel")
                else vendor.optString("model")
            }
        }
        // Effort is picked in the same order as the model. The "sol" vendor still reads effort
        // from its own vendor object, not from a separate key.
        val effort = sessionEffort.ifEmpty {
            w.member?.optString("effort")?.ifEmpty { vendor.optString("effort") }
                ?: vendor.optString("effort")
        }
        if (model.isNotEmpty()) out += "Model: ${modelName(model)}"
        // Only an effort reported by the session is shown bare. Member or vendor effort is marked
        // "(its setting)".
        out += when {
            sessionEffort.isNotEmpty() -> "Thinking level: ${level(sessionEffort)}"
            effort.isNotEmpty() -> "Thinking level: ${level(effort)} (its setting)"
            w.vendor.isNotEmpty() -> "Thinking level: the program's usual"
            else -> "Thinking level: not reported by this AI"
        }
        // The plan data is keyed by the same vendor string as ai. An empty vendor looks up the ""
        // key.
        val plan = root.optJSONObject("plan")?.optJSONObject(w.vendor)
        val windows = plan?.optJSONArray("windows")
        if (windows == null || windows.length() == 0) {
            out += if (w.vendor.isNotEmpty())
                "Plan use: not reported yet. It shows after its next answer."
            else "Plan use: this AI doesn't report it."
        } else {
            for (i in 0 until windows.length()) {
                val win = windows.getJSONObject(i)
                val name = win.optString("name")
                val used = win.optInt("pct")
                val resets = win.optLong("resets")
                // A window name starting with "week" reads "This week". Any other name gets
                // "Last", e.g. "Last 5h".
                val lead = if (name.startsWith("week")) "This" else "Last"
                // The left share is clamped at 0, but the used share is printed raw: pct 120
                // prints "0% left (120% used)". The reset time is added only while it is still
                // ahead of now.
                out += "$lead $name: ${(100 - used).coerceAtLeast(0)}% left " +
                    "($used% used)" +
                    (if (resets > now) " · resets ${at(resets, now)}" else "")
            }
        }
        // What that use was spent on.
        kindsLine(plan, now)?.let { out += it }
        // The updated line appears only when windows were listed, and only for a positive "at"
        // timestamp.
        if (windows != null && windows.length() > 0 && plan != null) {
            val at = plan.optLong("at")
            if (at > 0) out += "Updated ${ago(at, now)}"
        }
        return out
    }

    /** The kinds line: shares by kind, biggest first
     *  (kinds carrying under 1% are left out). */
    private fun kindsLine(plan: JSONObject?, now: Long): String? {
        // Kinds under 1% are dropped and the rest are sorted by share. The sort is stable, so ties
        // keep KINDS order: {solo:40, order:40} gives "work orders 40%, solo chats 40%".
        val k = plan?.optJSONObject("kinds") ?: return null
        val order = KINDS.keys.filter { k.optInt(it) >= 1 }
            .sortedByDescending { k.optInt(it) }
        if (order.isEmpty()) return null
        // A missing kindsSince reads as 0. That is more than 6.5 days back, so the line leads with
        // "This week's use".
        val since = plan.optLong("kindsSince")
        // The US locale keeps the compared day stamps in plain digits. The time zone is the device
        // default, so "Today" means the local calendar day.
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
        val lead = when {
            since <= now - 6.5 * 24 * 3600_000 -> "This week's use"
            fmt.format(Date(since)) == fmt.format(Date(now)) -> "Today's use"
            else -> "Use since " + SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(since))
        }
        return "$lead: " + order.joinToString(", ") { "${KINDS[it]} ${k.optInt(it)}%" }
    }

    /** Info sheet showing one card per AI, and an "Arrange tabs" item
     *  when arrange is given. */
    fun show(a: Activity, prefs: Prefs, title: String, who: List<Who>,
             arrange: (() -> Unit)? = null) {
        // Each card is built right away, one per Who, and titled with that Who's name.
        Sheets.infoSheet(
            a, title,
            who.map { it.name to view(a, prefs, it) },
            listOfNotNull(arrange?.let {
                // The entry is added only when arrange was given, and tapping it just calls
                // arrange.
                MenuEntry("Arrange tabs", R.drawable.ic_tune) { it() }
            }))
    }

    /**
     * The result is truncated toward zero: 10 dp at density 2.75 gives 27 px.
     */
    internal fun dp(a: Activity, v: Int): Int = (v * a.resources.displayMetrics.density).toInt()

    /** A quiet rounded chip (model, thinking level). */
    private fun pill(a: Activity, words: String): TextView =
        TextView(a).apply {
            text = words
            textSize = 13f
            setTextColor(Pal.ink)
            setPadding(dp(a, 10), dp(a, 4), dp(a, 10), dp(a, 5))
            background = GradientDrawable().apply {
                cornerRadius = dp(a, 12).toFloat()
                setColor(Pal.track)
            }
        }

    /** A rounded, segmented use bar: each part as a share of the bar width,
     *  the remainder blank. One bar reads as one number; the same draw
     *  serves the kinds breakdown. */
    private fun bar(a: Activity, parts: List<Pair<Int, Int>>, height: Int = 10): View {
        val wrap = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                cornerRadius = dp(a, height).toFloat(); setColor(Pal.track)
            }
            // Clipping to the outline makes the coloured segments follow the rounded ends. The
            // radius equals the height, so the ends are fully round.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    o.setRoundRect(0, 0, v.width, v.height, dp(a, height).toFloat())
                }
            }
        }
        // Negative parts count as 0 and the total is capped at 100. For example, one part (70,
        // green) gives a green weight of 70 plus a blank weight of 30. Parts summing past 100 get
        // no blank and share the width by their own weights.
        val total = parts.sumOf { it.first.coerceAtLeast(0) }.coerceAtMost(100)
        for ((n, color) in parts) {
            if (n <= 0) continue
            wrap.addView(View(a).apply { setBackgroundColor(color) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    n.toFloat()))
        }
        if (total < 100) {
            wrap.addView(View(a), LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, (100 - total).toFloat()))
        }
        // The explicit height here is what plain() in view() reads back when it adds the bar.
        wrap.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(a, height))
        return wrap
    }

    /** A label/value row for the plan windows. */
    private fun row(a: Activity, left: String, right: String,
                    rightColor: Int = Pal.ink): LinearLayout =
        LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            // Bottom gravity lines up the smaller muted label with the larger bold value.
            gravity = android.view.Gravity.BOTTOM
            addView(TextView(a).apply {
                text = left; textSize = 13.5f; setTextColor(Pal.muted)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(a).apply {
                text = right; textSize = 15f; setTextColor(rightColor)
                typeface = Typeface.DEFAULT_BOLD
            })
        }

    /** The kind colours: palette colours in light mode, pastels in dark
     *  mode so every segment stays distinguishable. */
    private val KIND_COLOR get() =
        if (Pal.dark) mapOf("order" to Color.parseColor("#EEC2BA"),
            "solo" to Color.parseColor("#99D4E4"),
            "group" to Color.parseColor("#D1C4F6"),
            "other" to Color.parseColor("#C6CBD9"))
        else mapOf("order" to Pal.accent, "solo" to Pal.solName,
            "group" to Pal.group, "other" to Pal.muted)

    /** The card, drawn: model/effort pills, each plan window with a colour-
     *  coded bar of how much is LEFT, what the use went to, updated time. */
    fun view(a: Activity, prefs: Prefs, w: Who, now: Long = System.currentTimeMillis()): View {
        // The JSON is parsed again here and model and effort are resolved again, all with the same
        // now that goes to lines().
        val root = try { JSONObject(prefs.aiInfoJson) } catch (e: Exception) { JSONObject() }
        val per = root.optJSONObject("ai") ?: JSONObject()
        val vendor = per.optJSONObject(w.vendor) ?: JSONObject()
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            contentDescription = lines(prefs, w, now).joinToString(". ")
        }
        // Every child spans the full width with a top margin given in dp. A view that already has
        // a height, such as a bar, keeps it; the rest wrap their content.
        fun plain(v: View, top: Int) {
            col.addView(v, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                v.layoutParams?.height ?: LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(a, top) })
        }
        val sessionModel = w.info?.model ?: ""
        val sessionEffort = w.info?.effort ?: ""
        val model = sessionModel.ifEmpty {
            (w.member?.optString("model") ?: "").ifEmpty {
                if (w.vendor == "sol") per.optString("solModel")
                else vendor.optString("model")
            }
        }
        val effort = sessionEffort.ifEmpty {
            w.member?.optString("effort")?.ifEmpty { vendor.optString("effort") }
                ?: vendor.optString("effort")
        }
        // Model + thinking as chips in one quiet strip.
        fun spaced(v: View) = v.apply {
            // The start margin is set only when a model chip sits before the thinking chip.
            layoutParams = (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)).apply {
                if (model.isNotEmpty()) marginStart = dp(a, 6)
            }
        }
        plain(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            if (model.isNotEmpty()) addView(pill(a, modelName(model)))
            addView(spaced(pill(a, when {
                effort.isNotEmpty() -> "${level(effort)} thinking"
                w.vendor.isNotEmpty() -> "Usual thinking"
                else -> "Thinking not reported"
            })))
        }, 0)
        val plan = root.optJSONObject("plan")?.optJSONObject(w.vendor)
        val windows = plan?.optJSONArray("windows")
        // With no plan windows the card ends here, after one hint line, so neither the colour key
        // nor the updated time is drawn.
        if (plan == null || windows == null || windows.length() == 0) {
            plain(TextView(a).apply {
                text = if (w.vendor.isNotEmpty())
                    "Plan use shows after its next answer." else
                    "This AI doesn't report its plan use."
                textSize = 13.5f; setTextColor(Pal.muted)
            }, 12)
            return col
        }
        for (i in 0 until windows.length()) {
            val win = windows.getJSONObject(i)
            val name = win.optString("name")
            // Clamped so that left stays within 0..100 for both the text and the bar.
            val used = win.optInt("pct").coerceIn(0, 100)
            val resets = win.optLong("resets")
            val left = 100 - used
            // For example, 10% left is red, 25% is amber and 31% is green.
            val color = when {
                left <= 10 -> Pal.red
                left <= 30 -> Pal.amber
                else -> Pal.green
            }
            val lead = if (name.startsWith("week")) "This" else "Last"
            plain(row(a, "$lead $name" +
                (if (resets > now) "  ·  resets ${at(resets, now)}" else ""),
                "$left% left", color), 14)
            // The bar shows what is left, not what is used, in the same colour as the value text.
            plain(bar(a, listOf(left to color)), 6)
        }
        // The colour key: what the use went to, segment by segment.
        val k = plan.optJSONObject("kinds")
        // Same filter and order as kindsLine(), but it tolerates a missing kinds object.
        val order = KINDS.keys.filter { (k?.optInt(it) ?: 0) >= 1 }
            .sortedByDescending { k?.optInt(it) ?: 0 }
        if (k != null && order.isNotEmpty()) {
            // Reuses the heading from the kinds line, such as "Today's use", so the text and the
            // card agree. It falls back to "Use".
            val lead = kindsLine(plan, now)?.substringBefore(":") ?: "Use"
            plain(TextView(a).apply {
                text = lead
                textSize = 13.5f; setTextColor(Pal.muted)
            }, 16)
            val parts = order.map { k.optInt(it) to (KIND_COLOR[it] ?: Pal.faint) }
            // Scale the shares down when they add up past 100%.
            val total = parts.sumOf { it.first }
            // For example, 60 + 50 = 110 scales to 54 and 45 by integer division. That sums to 99,
            // so bar() adds a 1% blank.
            val scaled = if (total > 100) parts.map { (it.first * 100 / total) to it.second }
                else parts
            plain(bar(a, scaled), 6)
            // Swatches under the bar, two per row.
            order.chunked(2).forEachIndexed { idx, group ->
                val rowv = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
                // Each row always gets two equal cells, so a lone last kind keeps half the width
                // instead of stretching.
                repeat(2) { i ->
                    val name = group.getOrNull(i)
                    rowv.addView(TextView(a).apply {
                        textSize = 13.5f; maxLines = 1
                        if (name != null) {
                            // The no-break space keeps the dot on the same line as its label.
                            text = "●\u00a0${KIND_SHORT[name]} ${k.optInt(name)}%"
                            setTextColor(KIND_COLOR[name] ?: Pal.faint)
                        }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
                // The first swatch row sits 6 dp under the bar and later rows sit 4 dp apart.
                plain(rowv, if (idx == 0) 6 else 4)
            }
        }
        // Unlike the text lines, this is reached only when windows exist, so no separate window
        // check is needed here.
        val at = plan.optLong("at")
        if (at > 0) plain(TextView(a).apply {
            text = "Updated ${ago(at, now)}"; textSize = 12f; setTextColor(Pal.muted)
        }, 12)
        return col
    }
}
