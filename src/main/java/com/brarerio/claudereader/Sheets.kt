/*
 * Sheets shows the small sheets the screens pick from: choiceSheet and infoSheet rise from the
 * bottom, menu drops from the top. Each fills the screen with a shade that dims what is behind and
 * closes the sheet on a tap, and wraps its panel in a SwipeToCloseLayout so a drag away from the
 * screen's middle closes it too; the panel's list scrolls inside a capped scroll view. Tapping an
 * entry runs its action first and closes the sheet after, so a dismiss listener that the caller
 * sets sees what the action did. arrangeTabs lists the main screen's tabs for reordering by drag
 * (ArrangeTabsTouchListener) or by screen reader (ArrangeTabsAccessibilityDelegate); both move
 * rows through arrangeTabsMove, and the tabs under the More line go into the More drawer.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Bottom sheets and top menus built from MenuEntry lists, and the tab arranger. */
object Sheets {
    /** When a sheet was last touched, by the clock of System.currentTimeMillis. */
    @Volatile
    var touchedAt = 0L

    fun dp(a: Activity, v: Int): Float = v * a.resources.displayMetrics.density

    /** Dims the screen behind a sheet by [dim], 0 for clear and 1 for black, bars included. */
    @Suppress("DEPRECATION")
    fun setShadeDim(shade: View, d: Dialog, dim: Float) {
        val c = Color.argb((dim.coerceIn(0f, 1f) * 255).toInt(), 0, 0, 0)
        shade.setBackgroundColor(c)
        d.window?.statusBarColor = c
    }

    /** Picks one of [entries]; the sheet closes after the entry's action. */
    fun choiceSheet(a: Activity, title: String, entries: List<MenuEntry>) {
        lateinit var d: Dialog
        val scroll = ChoiceSheetScroll(a, maxH(a)).apply { addView(Page.list(a, entries.map { row(a, it) { d } })) }
        d = present(a, 1, panel(a, title, scroll), scroll)
    }

    /** A drop-down menu of [entries] with [note] under them. */
    fun menu(a: Activity, title: String, entries: List<MenuEntry>, note: String) {
        lateinit var d: Dialog
        val scroll = MenuScroll(a, maxH(a)).apply {
            addView(Page.list(a, entries.map { row(a, it) { d } } + Page.note(a, note)))
        }
        d = present(a, -1, panel(a, title, scroll), scroll)
    }

    /**
     * Shows [pages] (tabs when there is more than one) above the [actions]. Returns the shown
     * dialog; a dismiss listener set on it runs after the action that closed it.
     */
    fun infoSheet(a: Activity, title: String, pages: List<Pair<String, View>>, actions: List<MenuEntry>): Dialog {
        lateinit var d: Dialog
        val page = FrameLayout(a)
        fun pick(i: Int) { page.removeAllViews(); pages.getOrNull(i)?.let { page.addView(it.second) } }
        pick(0)
        val scroll = ActionsScroll(a, maxH(a)).apply {
            addView(Page.list(a, listOf(page) + actions.map { row(a, it) { d } }))
        }
        val panel = panel(a, title, scroll)
        if (pages.size > 1) panel.addView(Page.tabs(a, pages.map { it.first }, 0, ::pick), 1)
        d = present(a, 1, panel, scroll)
        return d
    }

    /**
     * Lets the user reorder [tabs] (key to label) and move them under the More line, where the
     * keys in [more] start. On close, [done] gets every key in the new order and those under the
     * line.
     */
    fun arrangeTabs(a: Activity, tabs: List<Pair<String, String>>, more: Set<String>,
                    done: (List<String>, Set<String>) -> Unit) {
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val moreLine = TextView(a).apply {
            textSize = 14f
            setTextColor(Pal.accent)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(a, 20).toInt(), dp(a, 14).toInt(), dp(a, 20).toInt(), dp(a, 6).toInt())
        }
        fun add(tab: Pair<String, String>) = list.addView(
            Page.row(a, tab.second, "", R.drawable.ic_drag).apply {
                tag = tab.first
                setOnTouchListener(ArrangeTabsTouchListener(this, a, list, moreLine))
                accessibilityDelegate = ArrangeTabsAccessibilityDelegate(list, moreLine)
            })
        tabs.filter { it.first !in more }.forEach(::add)
        list.addView(moreLine)
        tabs.filter { it.first in more }.forEach(::add)
        labelMore(list, moreLine)
        infoSheet(a, "Arrange tabs", listOf("Arrange tabs" to list), emptyList()).setOnDismissListener {
            val keys = (0 until list.childCount).map { list.getChildAt(it).tag as? String }
            val line = list.indexOfChild(moreLine)
            done(keys.filterNotNull(), keys.drop(line + 1).filterNotNull().toSet())
        }
    }

    /**
     * Moves [row] one place up ([delta] -1) or down (1) in [list]; past the More line it goes
     * into More or comes out of it. A row already at the end stays.
     */
    fun arrangeTabsMove(list: LinearLayout, moreLine: TextView, row: View, delta: Int) {
        val from = list.indexOfChild(row)
        val to = from + delta
        if (from < 0 || to < 0 || to >= list.childCount) return
        list.removeViewAt(from)
        list.addView(row, to)
        labelMore(list, moreLine)
        row.announceForAccessibility(
            if (to > list.indexOfChild(moreLine)) "In More, place ${to - list.indexOfChild(moreLine)}"
            else "Tab ${to + 1}")
    }

    /** The line says what it does while no tab is under it. */
    private fun labelMore(list: LinearLayout, moreLine: TextView) {
        moreLine.text = if (list.indexOfChild(moreLine) == list.childCount - 1)
            "More (drag tabs below this line)" else "More"
    }

    /** An entry as a row: its action runs, then [sheet] closes. */
    private fun row(a: Activity, e: MenuEntry, sheet: () -> Dialog): View =
        Page.row(a, e.label, e.sub, e.icon, e.checked?.let { Page.tick(a, it) }, e.danger) {
            e.onClick()
            sheet().dismiss()
        }.apply {
            isEnabled = e.enabled
            if (!e.enabled) alpha = 0.4f
            // An entry that stands for a colour (a pin's) shows it on its icon.
            e.fill?.let { if (e.icon != 0) (getChildAt(0) as ImageView).setColorFilter(it) }
        }

    /** Lists may take most of the screen, then scroll. */
    private fun maxH(a: Activity): Int = (a.resources.displayMetrics.heightPixels * 0.7f).toInt()

    /** The sheet's panel: its title over [scroll]. */
    private fun panel(a: Activity, title: String, scroll: ScrollView): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(a, 8).toInt(), 0, dp(a, 12).toInt())
        // Taps on the panel stop here rather than reaching the shade, which closes.
        isClickable = true
        addView(TextView(a).apply {
            text = title
            textSize = 18f
            setTextColor(Pal.ink)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(a, 20).toInt(), dp(a, 10).toInt(), dp(a, 20).toInt(), dp(a, 8).toInt())
        })
        addView(scroll)
    }

    /**
     * Shows [panel] at the bottom ([dir] 1) or the top (-1) over a full-screen shade, and lets a
     * drag toward that edge close it.
     */
    private fun present(a: Activity, dir: Int, panel: LinearLayout, scroll: ScrollView): Dialog {
        val d = Dialog(a, android.R.style.Theme_Translucent_NoTitleBar)
        val r = dp(a, 24)
        panel.background = GradientDrawable().apply {
            setColor(Pal.surface)
            // Only the corners toward the screen's middle are rounded.
            cornerRadii = if (dir > 0) floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                else floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
        }
        val shade = FrameLayout(a).apply { setOnClickListener { d.cancel() } }
        val dim = lazy { if (Pal.dark) 0.6f else 0.4f }
        val vc = ViewConfiguration.get(a)
        val swipe = SwipeToCloseLayout(a, dir, panel, dim, shade, d,
            vc.scaledMinimumFlingVelocity * 4f, scroll, vc.scaledTouchSlop)
        swipe.addView(panel)
        shade.addView(swipe, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, if (dir > 0) Gravity.BOTTOM else Gravity.TOP))
        d.setContentView(shade)
        d.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setWindowAnimations(if (dir > 0) R.style.SheetAnim else R.style.MenuAnim)
        }
        setShadeDim(shade, d, dim.value)
        d.show()
        return d
    }
}
