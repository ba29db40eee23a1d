/*
 * Drawer builds AlertDialogs that appear as a full-width sheet anchored to the bottom of the
 * screen, using the colours of Pal. It picks the dark or light alert theme once, from Pal.dark.
 * create() sets up the window straight away, but leaves view styling to the show listener, because
 * the title, buttons and list only exist once the dialog is showing. style then recolours the
 * fixed views and hands the list and the custom content to dress. The companion functions take any
 * AlertDialog, so dialogs built elsewhere can be given the same look.
 */
package com.brarerio.claudereader

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

/**
 * A dialog builder that shows its dialogs as a rounded, bottom-anchored sheet in the app's palette.
 */
class Drawer(context: Context) : AlertDialog.Builder(
    context,
    if (Pal.dark) android.R.style.Theme_DeviceDefault_Dialog_Alert
    else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
) {
    override fun create(): AlertDialog {
        val d = super.create()
        // The window is set up before the dialog is shown.
        prepare(d)
        // The views are styled once the dialog is showing.
        d.setOnShowListener { style(d) }
        return d
    }

    companion object {
        /**
         * Converts dp to pixels and truncates, so at a density of 2.75, 28dp gives 77.0 and then
         * 77.
         */
        private fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

        /**
         * The rounded, bottom-anchored sheet window: background, gravity, animation, dim and full width.
         */
        fun prepare(d: AlertDialog) {
            val c = d.context
            // A dialog with no window is left untouched.
            val w = d.window ?: return
            // Rounded top corners only.
            w.setBackgroundDrawable(GradientDrawable().apply {
                setColor(Pal.surface)
                val r = dp(c, 28).toFloat()
                // The radii come in x,y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so the four zeros keep the bottom edge square against the screen
                // edge.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            })
            w.setGravity(Gravity.BOTTOM)
            w.setWindowAnimations(R.style.SheetAnim)
            // Dims what is behind the sheet.
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.setDimAmount(0.35f)
            // The width is assigned back through the attributes setter so that the window applies
            // it.
            w.attributes = w.attributes.apply { width = WindowManager.LayoutParams.MATCH_PARENT }
        }

        /** Styles the dialog's views once they exist: title, message, buttons, the button bar and the list. */
        fun style(d: AlertDialog) {
            val c = d.context
            // Full width, height left to the content.
            d.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
            fitAboveKeyboard(d)

            // The title id is looked up by name in the android package because android.R.id has no
            // constant for it; if nothing is found, the safe call skips the styling.
            d.findViewById<TextView>(c.resources.getIdentifier("alertTitle", "id", "android"))?.apply {
                textSize = 19f
                setTextColor(Pal.ink)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            d.findViewById<TextView>(android.R.id.message)?.apply {
                textSize = 15.5f
                setTextColor(Pal.ink)
                setLineSpacing(dp(c, 2).toFloat(), 1f)
            }

            // Buttons with text get the page's button style, the positive one as primary.
            val primary = d.getButton(AlertDialog.BUTTON_POSITIVE)
            // Buttons with empty text carry no label, so the filter leaves them unstyled.
            listOf(
                AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE,
            ).mapNotNull { d.getButton(it) }.filter { !it.text.isNullOrEmpty() }.forEach {
                // The positive button is matched by identity, so only that one is drawn as
                // primary.
                Page.restyle(it, it === primary)
                (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                    lp.marginStart = dp(c, 8); it.layoutParams = lp
                }
            }

            // Padding around the button bar.
            (listOf(
                AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL,
            ).firstNotNullOfOrNull { d.getButton(it) }?.parent as? ViewGroup)?.let { rail ->
                rail.setPadding(rail.paddingLeft, dp(c, 8), dp(c, 16), dp(c, 20))
            }

            // No dividers; list rows are dressed once laid out and again as they are added.
            d.listView?.apply {
                divider = null
                // Posting waits until the list has laid out its first rows; rows created later are
                // caught by the hierarchy listener below.
                post { dress(this) }
            }
            // A custom content view is dressed as well.
            d.findViewById<View>(android.R.id.custom)?.let { dress(it) }
            d.listView?.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) { child?.let { dress(it) } }
                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
        }

        fun fitAboveKeyboard(d: AlertDialog) {
            val w = d.window ?: return
            // The state bits are kept and the adjust bits are replaced with ADJUST_RESIZE, so the
            // window shrinks to sit above the keyboard rather than being covered by it.
            w.setSoftInputMode(
                w.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
                    or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
        }

        /**
         * Walks a dialog subtree restyling the views the builders create with stock colours.
         */
        fun dress(v: View) {
            val c = v.context
            // The first matching branch wins, so subclasses must come before their parents:
            // EditText before TextView and CompoundButton before Button. Only a plain ViewGroup is
            // walked into.
            when (v) {
                is EditText -> {
                    v.background = GradientDrawable().apply {
                        setColor(Pal.field); cornerRadius = dp(c, 10).toFloat()
                    }
                    v.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12))
                    v.setTextColor(Pal.ink)
                    v.setHintTextColor(Pal.muted)
                    // Fields without a top margin get a little room above and below.
                    (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        // Fields that already have a top margin keep their layout, and a field
                        // dressed a second time is not given extra room.
                        if (it.topMargin == 0) {
                            it.topMargin = dp(c, 4); it.bottomMargin = dp(c, 4); v.layoutParams = it
                        }
                    }
                }
                is CompoundButton -> {
                    // Tinting the check mark or radio dot with the accent leaves the label alone,
                    // apart from the black check just below.
                    v.buttonTintList = ColorStateList.valueOf(Pal.accent)
                    // Only pure black text is replaced, so any colour the caller set stays as it
                    // is.
                    if (v.currentTextColor == Color.BLACK) v.setTextColor(Pal.ink)
                }
                is Button -> if (v.background !is RippleDrawable || v.elevation > 0f || v.stateListAnimator != null) {
                    // Buttons that aren't flat ripples get the page's button style.
                    Page.restyle(v)
                }
                is TextView -> if (v.currentTextColor == Color.BLACK || v.currentTextColor == 0xDE000000.toInt()) {
                    // Stock black text takes the palette's ink.
                    v.setTextColor(Pal.ink)
                }
                is ViewGroup -> repeat(v.childCount) { dress(v.getChildAt(it)) }
            }
        }
    }
}
