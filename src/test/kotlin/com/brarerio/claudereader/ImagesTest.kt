package com.brarerio.claudereader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagesTest {
    private val stand = RelayStandIn(File("stubs/sample.json"))
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = pair(ctx, stand)

    init { E2E.keyB64 = stand.pc.pairingKey }

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    private fun jpeg(w: Int, h: Int): ByteArray {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    @Test fun aSentPictureComesBackOpenedWithItsPreviewAndTheStoreKeepsToItsRoom() {
        // An old picture already fills the room of 1 MB.
        prefs.pictureMb = 1
        val old = File(ctx.filesDir, "pictures/m9-0i").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024 * 1024)) }
        old.setLastModified(System.currentTimeMillis() - 86_400_000L)
        Images.init(ctx)
        assertTrue(old.exists())

        val photo = jpeg(2000, 1500)
        Relay(prefs.url, prefs.key).reply("pics", "look", prefs.replyKey, jpegs = listOf(photo))
        val id = Relay(prefs.url, prefs.key).history("pics", 0, 0).replies.single().id

        assertArrayEquals(photo, Images.load(prefs, id, 0, reply = true))
        val preview = Images.load(prefs, id, 0, reply = true, preview = true)!!
        val small = BitmapFactory.decodeByteArray(preview, 0, preview.size)
        assertEquals(480 to 360, small.width to small.height)
        // The store holds the sealed copies the PC may ask for, and dropped the old picture.
        val sealed = Images.localSealed("i", id, 0, true)!!
        assertEquals("CTE1", String(sealed, 0, 4))
        assertFalse(old.exists())
        assertNull(Images.localSealed("i", id, 1, true))
        assertNull(Images.previewOf("not a picture".toByteArray()))
    }
}
