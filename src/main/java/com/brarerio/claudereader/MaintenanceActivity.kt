/*
 * Builds a scrollable vertical page, styles the window and title through Pal, adds a tinted back
 * arrow, and hands the page to an UpdatesPanel that fills it. The panel is told each time the
 * screen resumes.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.LinearLayout
import android.widget.ScrollView

/** Screen that hosts the updates and reports panel. */
class MaintenanceActivity : Activity() {
    /**
     * Set in onCreate, which always runs before onResume, so resumed() never meets an
     * uninitialized panel.
     */
    private lateinit var panel: UpdatesPanel

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Pal.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Pal.uprightOnPhones(this)
        Pal.styleSystemBars(window)
        title = SpannableString("Updates and reports").apply {
            setSpan(ForegroundColorSpan(Pal.titleText), 0, length, 0)
        }
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same resource.
        actionBar?.setHomeAsUpIndicator(
            getDrawable(R.drawable.ic_back)?.mutate()?.apply { setTint(Pal.barIcon) })

        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        val scroll = ScrollView(this).apply {
            fitsSystemWindows = true
            // With clipping off, content scrolls into the system-window padding instead of being
            // cut at it.
            clipToPadding = false
            addView(page)
        }
        setContentView(scroll)
        panel = UpdatesPanel(this)
        // The panel adds its views into page, not into the ScrollView, which accepts only one
        // direct child.
        panel.build(page)
    }

    override fun onResume() {
        super.onResume()
        panel.resumed()
    }
}
