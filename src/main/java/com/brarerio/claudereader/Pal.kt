/*
 * Holds the app's palette as computed properties that return the light or the night colour of each
 * pair, depending on the shared dark flag. load copies that flag from Prefs. wrap does the same
 * before building a context whose night mode matches it, so resources follow the app setting
 * rather than the system. Every property is evaluated again on each read, so a colour read after
 * dark changes already reflects the new mode, while values stored earlier keep the old one.
 * styleSystemBars reads barIsLight, which reads bar, so it depends on dark having been loaded
 * first.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.Window

/** The app's colour choices. Each colour has a light version and a night version. */
object Pal {
    /**
     * Volatile, so a change made on one thread is seen by colour reads on any other; it stays
     * false, the light palette, until load runs.
     */
    @Volatile
    var dark = false

    fun load(ctx: Context) { dark = Prefs(ctx).dark }

    /**
     * smallestScreenWidthDp is the shorter screen side and does not change with rotation, so a 411
     * dp phone is held in portrait while an 800 dp tablet is left free.
     */
    fun uprightOnPhones(a: Activity) {
        // Phones stay upright; tablets may turn freely.
        a.requestedOrientation = if (a.resources.configuration.smallestScreenWidthDp < 600)
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun styleSystemBars(w: Window) {
        // Dark status and navigation bar icons when the bar colour is light.
        val decor = w.decorView
        val lightFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // Sets both light-bar flags when the bar is light, giving dark icons, and otherwise clears
        // just those two bits, leaving the other visibility flags as they were.
        decor.systemUiVisibility = if (barIsLight)
            decor.systemUiVisibility or lightFlags
        else decor.systemUiVisibility and lightFlags.inv()
    }

    /** Returns a context whose night mode follows the app's own dark setting. */
    fun wrap(base: Context): Context {
        // Reads the setting first, so the configuration below and later colour reads agree.
        load(base)
        val config = Configuration(base.resources.configuration)
        // Clears only the night bits of uiMode and puts in YES or NO, keeping the UI type bits
        // such as car or television mode.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (dark) Configuration.UI_MODE_NIGHT_YES
            else Configuration.UI_MODE_NIGHT_NO
        return base.createConfigurationContext(config)
    }

    private fun pick(light: Int, night: Int): Int = if (dark) night else light

    /**
     * Color.parseColor accepts #RRGGBB and #AARRGGBB strings; each call here passes a fixed
     * literal and parses it again on every property read.
     */
    private fun hex(s: String): Int = Color.parseColor(s)

    // ── Backgrounds ──
    val page: Int get() = pick(hex("#FEFAF0"), hex("#606677")) // window background
    val surface: Int get() = pick(hex("#FEFCF6"), hex("#55617C"))
    val runCard: Int get() = pick(hex("#DDF3E1"), hex("#3F6B55"))
    val doneCard: Int get() = pick(hex("#EFEDEA"), hex("#4A4D55")) // a finished card
    val field: Int get() = pick(hex("#F1EADB"), hex("#3C465D")) // a text field
    val track: Int get() = pick(hex("#E6DDC8"), hex("#3B465E"))
    val piece: Int get() = pick(hex("#FDFBF7"), hex("#66718F"))

    // ── Strokes ──
    val line: Int get() = pick(hex("#E2D8C4"), hex("#2E3B5A"))
    val ink: Int get() = pick(hex("#1E2A4A"), hex("#F6F0E2")) // primary text
    val muted: Int get() = pick(hex("#6B6A70"), hex("#A7AFC4")) // secondary text
    val faint: Int get() = pick(hex("#ABA69C"), hex("#5E6A86"))

    // ── The bars that frame the page ──
    val barIsLight: Boolean
        get() = Color.luminance(bar) > 0.5f

    /**
     * barIsLight compares this colour's luminance with 0.5: the near-white light bar is above it
     * and the grey-blue night bar is below, so bar icons turn dark or light with the mode.
     */
    val bar: Int get() = pick(hex("#FEFAF0"), hex("#5F6677")) // title bar
    val onBar: Int get() = pick(hex("#FEFAF1"), hex("#F6F0E2"))

    // ── The accent ──
    val accent: Int get() = pick(hex("#C25F56"), hex("#D56653"))
    val link: Int get() = pick(hex("#C64539"), hex("#FFC8BC"))
    val accentSoft: Int get() = pick(hex("#FFFAF0"), hex("#3A2A3C"))
    val accentTint: Int get() = pick(hex("#F8E7DD"), hex("#3A2A3C"))
    val accentEdge: Int get() = pick(hex("#F0C2B8"), hex("#5A3A48"))
    /**
     * Written as ARGB ints, with alpha 0x33 over the light accent's RGB and 0x44 over the night
     * accent's, so the press colour is a translucent accent.
     */
    val ripple: Int get() = pick(0x33C25F56.toInt(), 0x44D56653.toInt())
    /**
     * Uses the same accents as ripple at higher alpha, 0x50 and 0x60, so it shows more strongly.
     */
    val accentFaint: Int get() = pick(0x50C25F56.toInt(), 0x60D56653.toInt())
    val chosen: Int get() = pick(hex("#C98F14"), hex("#FFFFFF"))

    /**
     * An alias, so changing claudeBubble changes this background too.
     */
    val claudeBg: Int get() = claudeBubble
    val claudeName: Int get() = pick(hex("#C0473A"), hex("#FF8A78"))
    val solBg: Int get() = pick(hex("#EBF1E4"), hex("#4E5A53"))
    val solName: Int get() = pick(hex("#24607A"), hex("#7CC8DC"))
    val solSoft: Int get() = pick(hex("#DDE9EE"), hex("#1B3A46"))
    val planInk: Int get() = pick(hex("#6B4FBB"), hex("#C9B6FF"))
    val planBg: Int get() = pick(hex("#F1ECFB"), hex("#4D4A6E"))
    val planLine: Int get() = pick(hex("#CFC2EE"), hex("#6D63A0"))
    val pvBubble: Int get() = pick(hex("#FFFFFF"), hex("#55617C"))
    val solEdge: Int get() = pick(hex("#BFD6B5"), hex("#2E5A44"))
    val onPlan: Int get() = pick(hex("#FFFFFF"), hex("#22183F"))
    val noticeBg: Int get() = pick(hex("#ECECEC"), hex("#4F5461"))
    val group: Int get() = pick(hex("#7C5CBE"), hex("#B39CF0"))
    val green: Int get() = pick(hex("#2E8A48"), hex("#6FCF8A"))
    val onGreen: Int get() = pick(hex("#FFFFFF"), hex("#1E3A30"))
    val greenSoft: Int get() = pick(hex("#5C9B60"), hex("#1E3A30"))
    val greenEdge: Int get() = pick(hex("#BFE0C8"), hex("#2E5A44"))
    val red: Int get() = pick(hex("#8A0000"), hex("#FF7A6E"))
    val redSoft: Int get() = pick(hex("#FBE6E4"), hex("#3D2430"))
    val redEdge: Int get() = pick(hex("#F2C4C0"), hex("#5E3440"))
    val amber: Int get() = pick(hex("#C98F14"), hex("#F2B84B"))
    val amberSoft: Int get() = pick(hex("#F7EBCB"), hex("#3A3222"))
    val ban: Int get() = pick(hex("#FBE08A"), hex("#4D3D12"))
    val banEdge: Int get() = pick(hex("#D9A21B"), hex("#F2B84B"))
    val banInk: Int get() = pick(hex("#7A5200"), hex("#F2B84B"))
    val unread: Int get() = pick(hex("#FBE08A"), hex("#D2D7E3"))
    val unreadInk: Int get() = pick(hex("#1E2A4A"), hex("#1E2A4A"))
    val blue: Int get() = pick(hex("#346EBE"), hex("#7FA8F0"))

    val pinGreen: Int get() = pick(hex("#509B5C"), hex("#4F9C5E"))
    val pinYellow: Int get() = pick(hex("#CB9D2A"), hex("#CEA155"))
    val pinRed: Int get() = pick(hex("#C64539"), hex("#E66652"))

    val titleText: Int get() = pick(hex("#932C25"), hex("#F6F0E2"))
    val barIcon: Int get() = pick(hex("#383838"), hex("#F6F0E2"))
    val logo: Int get() = pick(hex("#C64539"), hex("#F06A55"))
    val logoText: Int get() = pick(hex("#FFFFFF"), hex("#FFFFFF"))
    val sessionText: Int get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val replyIcon: Int get() = pick(hex("#383838"), hex("#F6F0E2")) // the reply bar glyphs
    val replyText: Int get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val replyHint: Int get() = pick(hex("#6B6A70"), hex("#A7AFC4"))
    val talk: Int get() = pick(hex("#CD4D42"), hex("#F06A55")) // the mic button
    val talkIcon: Int get() = pick(hex("#FFFFFF"), hex("#FFFFFF")) // the mic glyph on it
    val buttonIcon: Int get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val meText: Int get() = pick(hex("#FFFFFF"), hex("#FFFFFF"))
    val claudeBubble: Int get() = pick(hex("#FFF0E5"), hex("#685E5E")) // Claude's reply bubble
    val bubbleText: Int get() = pick(hex("#1E2A4A"), hex("#F6F0E2")) // a bubble's words
    val timeText: Int get() = pick(hex("#6B6A70"), hex("#A7AFC4")) // the time under a bubble
    val workBg: Int get() = pick(hex("#FFFAF0"), hex("#84868B"))
    val workText: Int get() = pick(hex("#C64539"), hex("#FFFFFF"))
    val modeIcon: Int get() = pick(hex("#1F2B49"), hex("#A7AFC4"))
    val fillButton: Int get() = pick(hex("#C64539"), hex("#F06A55")) // the filled button
    val fillText: Int get() = pick(hex("#FFFFFF"), hex("#FFFFFF"))
    val menuIcon: Int get() = pick(hex("#C64539"), hex("#F06A55"))
    val quickBg: Int get() = pick(hex("#F0E5CC"), hex("#3D4352"))
    val quickText: Int get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val choiceText: Int get() = pick(hex("#C64539"), hex("#F6F0E2"))
    val quickIcon: Int get() = pick(hex("#1F2B49"), hex("#FFFFFF"))
    val switchOn: Int get() = pick(hex("#C64539"), hex("#F06A55")) // a switch while it's on
    /**
     * Translucent yellow, with alpha 140 of 255 in light mode and 110 at night.
     */
    val highlight: Int get() = pick(Color.argb(140, 255, 196, 0), Color.argb(110, 227, 169, 43))
    // Darkness laid over pictures
    val shade: Int get() = pick(Color.argb(28, 0, 0, 0), Color.argb(40, 255, 255, 255))
}
