/*
 * The phone's picture store and picture helpers. Pictures are kept as they arrive, still sealed,
 * one file each under filesDir/pictures, named by kind (m for a message, r for a reply), id, index
 * and what (i the picture, p its preview). load gives a picture opened with E2E, fetching it over
 * the direct link or else from the relay when the store lacks it; each new file trims the store,
 * oldest first, to Prefs.pictureMb. localSealed answers the PC's own questions from the same
 * files. previewOf makes the small copy sent beside each picture, and pickSwatch is the colour
 * swatch of the picture markup editor.
 */
package com.brarerio.claudereader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import java.io.ByteArrayOutputStream
import java.io.File

object Images {
    // The longest side of a preview, in pixels.
    private const val PREVIEW_PX = 480

    private var app: Context? = null
    private val dir: File? get() = app?.let { File(it.filesDir, "pictures") }

    fun init(ctx: Context) {
        app = ctx.applicationContext
        // A room lowered in Settings takes effect at the next start at the latest.
        trim()
    }

    private fun name(what: String, id: Long, n: Int, reply: Boolean) =
        "${if (reply) "r" else "m"}$id-$n$what"

    /** The sealed copy this phone holds, or null when it has none. */
    fun localSealed(what: String, id: Long, n: Int, reply: Boolean): ByteArray? =
        dir?.let { File(it, name(what, id, n, reply)) }?.takeIf { it.isFile }?.readBytes()

    /**
     * A message's or reply's picture (or its preview), opened. Blocking: call it off the UI thread.
     * Null when it can't be had or doesn't open under this phone's key.
     */
    fun load(prefs: Prefs, id: Long, n: Int, reply: Boolean, preview: Boolean = false): ByteArray? {
        val what = if (preview) "p" else "i"
        val sealed = localSealed(what, id, n, reply) ?: try {
            // The link carries whole pictures only, so previews always come from the relay.
            ((if (preview) null else Link.current?.picture(id, n, reply))
                ?: Relay(prefs.url, prefs.key).image(id, n, reply, preview))
                .also { keep(name(what, id, n, reply), it) }
        } catch (e: Exception) { return null }
        return E2E.decryptBytes(sealed).takeIf { it.isNotEmpty() }
    }

    private fun keep(name: String, sealed: ByteArray) {
        val d = dir ?: return
        d.mkdirs()
        File(d, name).writeBytes(sealed)
        trim()
    }

    /** Deletes the oldest pictures until the store fits in Prefs.pictureMb. */
    @Synchronized private fun trim() {
        val ctx = app ?: return
        val files = dir?.listFiles()?.sortedWith(ImagesTrimComparator()) ?: return
        var over = files.sumOf { it.length() } - Prefs(ctx).pictureMb * 1024L * 1024L
        for (f in files) {
            if (over <= 0) break
            over -= f.length()
            f.delete()
        }
    }

    /** A small JPEG of the picture, or null when it doesn't decode. */
    fun previewOf(jpeg: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Halves the decode size while it stays at least twice the preview, to spare memory.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PREVIEW_PX * 2) sample *= 2
        val full = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = minOf(1f, PREVIEW_PX / maxOf(full.width, full.height).toFloat())
        val small = Bitmap.createScaledBitmap(full, maxOf(1, (full.width * scale).toInt()),
            maxOf(1, (full.height * scale).toInt()), true)
        val out = ByteArrayOutputStream()
        if (!small.compress(Bitmap.CompressFormat.JPEG, 70, out)) return null
        return out.toByteArray()
    }

    /**
     * A colour swatch tapped in the markup editor: new strokes take that colour, and the swatches
     * in swatches (one per colour, in order) are redrawn with a ring around the chosen one, which
     * is also marked selected.
     */
    fun pickSwatch(drawView: DrawView, index: Int, swatches: LinearLayout, colours: IntArray, density: Float, chosen: View) {
        drawView.colour = colours[index]
        for (i in 0 until minOf(swatches.childCount, colours.size)) {
            val swatch = swatches.getChildAt(i)
            swatch.isSelected = swatch === chosen
            swatch.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(colours[i])
                if (swatch === chosen) setStroke(maxOf(1, (3 * density).toInt()), Pal.chosen)
            }
        }
    }
}
