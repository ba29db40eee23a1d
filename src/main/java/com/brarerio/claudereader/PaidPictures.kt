/*
 * Fetches the PC's paid-picture summary, shows it in a scrolling dialog, and lets the user approve
 * or refuse one waiting request. open asks the PC for "pictures.paid" and lays out the month's
 * totals, free notes, one Review button per pending request and the recent paid list. Tapping
 * Review closes that dialog and hands the request to review, which shows its description and
 * price. A choice there goes to decide, which sends "pictures.paidDecide" and reports the state
 * the PC returns.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/** Shared PC paid-picture queue and approval dialogs. */
object PaidPictures {
    fun open(a: Activity, prefs: Prefs) {
        // Everything below runs in the result callback, so the dialog appears only after the PC
        // answers; a missing "paid" object leaves every text as an empty string.
        PcControl.call(a, prefs, "pictures.paid") { result ->
            val paid = result.optJSONObject("paid") ?: JSONObject()
            val body = LinearLayout(a)
            body.orientation = LinearLayout.VERTICAL
            body.setPadding(24, 12, 24, 12)
            fun line(text: String) {
                val view = TextView(a)
                view.text = text
                view.textSize = 16f
                view.setPadding(0, 8, 0, 8)
                body.addView(view)
            }
            line("${paid.optString("month")}: ${paid.optString("totalText")} used of ${paid.optString("limitText")} picture limit.\nAdd or remove keys and change limits in Picture costs on the PC.")
            line("API pictures cost money for each picture. Review the description and price before choosing Make it.")
            paid.optJSONArray("free")?.let {
                for (i in 0 until it.length()) line(it.optString(i))
            }
            val pending = paid.optJSONArray("pending")
            // A null or empty pending array gets the nothing-waiting line, and the loop below then
            // adds no buttons.
            line(
                if (pending == null || pending.length() == 0) "No pictures are waiting for approval."
                else "Waiting for your approval:"
            )
            // Declared before the buttons so their click listeners can close the list dialog; it
            // stays null until show() returns below, and taps can only arrive after that.
            var dialog: AlertDialog? = null
            for (i in 0 until (pending?.length() ?: 0)) {
                // The range is empty when pending is null, so the !! is reached only with a
                // non-null array; entries that aren't objects are skipped.
                val request = pending!!.optJSONObject(i) ?: continue
                val button = Button(a)
                button.text = "Review ${request.optString("name")} (${request.optString("priceText")})"
                button.setOnClickListener {
                    dialog?.dismiss()
                    review(a, prefs, request)
                }
                body.addView(button)
            }
            line("Recent paid pictures:")
            val paidList = paid.optJSONArray("paid")
            for (i in 0 until (paidList?.length() ?: 0)) {
                val item = paidList!!.optJSONObject(i) ?: continue
                // Costs flagged as estimated get a prefix, so a costText of "0.04" reads "about
                // 0.04".
                val prefix = if (item.optBoolean("estimated")) "about " else ""
                line("${item.optString("crewName")}: ${item.optString("name")}, $prefix${item.optString("costText")}")
            }
            line(paid.optString("how"))
            // Refresh re-runs open, which asks the PC again and shows a fresh dialog with the new
            // totals.
            dialog = Drawer(a).setTitle("Picture costs")
                .setView(ScrollView(a).apply { addView(body) })
                .setPositiveButton("Refresh") { _, _ -> open(a, prefs) }
                .setNegativeButton("Close", null).show()
        }
    }

    private fun review(a: Activity, prefs: Prefs, request: JSONObject) {
        // Reparses the request's JSON text into a separate object, which the buttons later hand to
        // decide.
        val details = JSONObject(request.toString())
        val others = details.optJSONArray("free")
        // Joins the "free" strings with newlines, so ["x", "y"] becomes "x\ny"; with no such array
        // the Other choices section stays empty.
        val rejected = if (others == null) "" else buildString {
            for (i in 0 until others.length()) {
                if (i > 0) append('\n')
                append(others.optString(i))
            }
        }
        val text = TextView(a)
        text.setPadding(24, 12, 24, 12)
        text.textSize = 16f
        text.setTextIsSelectable(true)
        text.text = buildString {
            append("${details.optString("crewName")} wants ${details.optString("name")} using ${details.optString("provider")}.")
            append("\n\nThis uses your paid API key. Price shown: ${details.optString("priceText")} per picture.")
            append("\nThe final cost can differ. Your provider's bill is the final word.")
            append("\n${details.optString("monthText")}")
            append("\n\nDescription:\n${details.optString("prompt")}")
            append("\n\nOther choices:\n$rejected")
        }
        val builder = Drawer(a).setTitle("Review paid picture")
            .setView(ScrollView(a).apply { addView(text) })
            .setNegativeButton("Don't make it") { _, _ -> decide(details, a, prefs, false) }
            .setNeutralButton("Close", null)
        // Make it appears only when id, price and description are all non-blank, so an approval
        // always sends a price the user was shown; otherwise only refusal and Close remain.
        if (details.optString("id").isNotBlank() &&
            details.optString("priceText").isNotBlank() &&
            details.optString("prompt").isNotBlank()
        ) {
            builder.setPositiveButton("Make it") { _, _ -> decide(details, a, prefs, true) }
        }
        builder.show()
    }

    private fun decide(details: JSONObject, a: Activity, prefs: Prefs, approved: Boolean) {
        // The PC gets the request id and the yes/no choice, and the shown price text is added only
        // for an approval.
        val params = JSONObject().put("id", details.optString("id")).put("yes", approved)
        if (approved) params.put("price", details.getString("priceText"))
        PcControl.call(a, prefs, "pictures.paidDecide", params) { result ->
            val status = result.optJSONObject("request") ?: JSONObject()
            // A missing "request" object gives an empty state, which falls to the else message
            // like any unknown state; "failed" shows the PC's error text when present.
            val message = when (status.optString("state")) {
                "refused" -> "Refused. This choice makes no paid picture."
                "failed" -> status.optString("error", "The PC could not make this picture.")
                "made" -> "The PC saved the picture. Refresh Picture costs to see its recorded cost."
                else -> "The PC accepted your choice. Refresh Picture costs to check progress."
            }
            Drawer(a).setTitle("Paid picture").setMessage(message)
                .setPositiveButton("Close", null).show()
        }
    }
}
