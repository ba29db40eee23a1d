/*
 * Seals and opens traffic between phone and PC with AES-GCM, and is active only when keyB64
 * decodes to a 32-byte key. Every sealed form is a fresh 12-byte nonce, then ciphertext, then a
 * 16-byte tag: seal writes it and open reads it. The public methods wrap that in a text prefix, a
 * byte marker or AAD. Replies and links bind a label in the AAD, so opening must use exactly the
 * same label. With a key set, the decrypt side returns a notice or empty output for anything
 * unsealed or unreadable.
 */
package com.brarerio.claudereader

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

// AES-256-GCM between the phone and the PC, under the base64 key held in keyB64.
//
//   text     = "e1:" + base64(nonce || ciphertext || tag)
//   reply    = "e2:" + base64(nonce || ciphertext || tag), session in the AAD
//   bytes    = b"CTE1" + nonce || ciphertext || tag
//   link     = "e3:" + base64(nonce || ciphertext || tag), kind in the AAD
//
// With a key set, anything arriving unencrypted is not shown. Without a key,
// text and bytes pass through unchanged.

object E2E {
    /**
     * A four-byte marker put in front of sealed byte payloads; decryptBytes compares it byte by
     * byte.
     */
    private val MAGIC = "CTE1".toByteArray()
    // Shown instead of a plaintext message that arrived while a key is set.
    const val NOT_SEALED =
        "(A message arrived without encryption, so it can't be from your PC. Not shown.)"
    private val random = SecureRandom()
    private const val TEXT_PREFIX = "e1:"
    private const val REPLY_PREFIX = "e2:"
    @Volatile var keyB64: String = ""

    /**
     * Accepts URL-safe or standard base64, with or without padding: '-' and '_' become '+' and
     * '/', then '=' is added up to a multiple of four. A 43-character unpadded key becomes 44
     * characters and decodes to 32 bytes. Any other size, or a decode error, gives null, which
     * turns encryption off.
     */
    private fun key(): SecretKeySpec? {
        if (keyB64.isEmpty()) return null
        var s = keyB64.replace('-', '+').replace('_', '/')
        while (s.length % 4 != 0) s += "="
        return try {
            val raw = Base64.decode(s, Base64.DEFAULT)
            if (raw.size == 32) SecretKeySpec(raw, "AES") else null
        } catch (_: Exception) { null }
    }

    /**
     * Recomputed from keyB64 on each read, so a malformed key reads as off.
     */
    val on: Boolean get() = key() != null

    /**
     * The output is 12 nonce bytes, then the plaintext length, then 16 tag bytes, so 5 bytes seal
     * to 33. A new random nonce on each call lets one key be reused across messages. Callers check
     * on first, since key() can be null.
     */
    private fun seal(plain: ByteArray, aad: ByteArray? = null): ByteArray {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, nonce))
        if (aad != null) c.updateAAD(aad)
        return nonce + c.doFinal(plain)
    }

    // Expects the 12-byte nonce first, as seal writes it.
    private fun open(sealed: ByteArray, aad: ByteArray? = null): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the nonce. doFinal checks the tag and throws on a wrong key,
        // wrong AAD or altered data; callers turn that into a notice.
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed.copyOfRange(0, 12)))
        if (aad != null) c.updateAAD(aad)
        return c.doFinal(sealed, 12, sealed.size - 12)
    }

    // A sealed reply carries the session in its AAD, under either the plain
    // "claude-talk reply" label or the "from pc" one. The first line of the
    // opened text (the timestamp) is dropped. Anything not marked "e2:" goes
    // through decryptText.
    fun decryptReply(session: String, s: String): String {
        if (!s.startsWith(REPLY_PREFIX)) return decryptText(s)
        if (!on) return "(Encrypted. Pair this phone with the PC again to read it.)"
        val sealed = try { Base64.decode(s.substring(REPLY_PREFIX.length), Base64.DEFAULT) }
                     catch (_: Exception) { return NOT_SEALED }
        // A wrong label fails the tag check and the loop moves to the next one; the first label
        // that opens wins.
        for (label in listOf("claude-talk reply", "claude-talk reply from pc")) {
            val t = try { String(open(sealed, "$label\n$session".toByteArray()), Charsets.UTF_8) }
                    catch (_: Exception) { continue }
            // For "<ms>\nhello" this returns "hello". Text with no newline, or with one at index
            // 0, is returned whole.
            return t.indexOf('\n').let { if (it > 0) t.substring(it + 1) else t }
        }
        return "(Couldn't decrypt this. The phone and PC may have different keys: pair them again.)"
    }

    fun encryptText(s: String): String {
        if (!on) return s
        return TEXT_PREFIX + Base64.encodeToString(seal(s.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun encryptBytes(b: ByteArray): ByteArray {
        if (!on) return b
        // The result is 4 + 12 + n + 16 bytes.
        return MAGIC + seal(b)
    }

    // Seal a phone reply. Stamped "<ms>\n<text>" under aad
    // "claude-talk reply\n<session>".
    fun encryptReply(session: String, s: String): String {
        if (!on) return s
        val stamped = "${System.currentTimeMillis()}\n$s".toByteArray(Charsets.UTF_8)
        val aad = "claude-talk reply\n$session".toByteArray(Charsets.UTF_8)
        return REPLY_PREFIX + Base64.encodeToString(seal(stamped, aad), Base64.NO_WRAP)
    }

    // --- sealed control links ---
    // The JSON is stamped with "at" and sealed with the kind in the AAD, so a
    // link sealed for one kind won't open as another.
    fun sealLink(kind: String, o: JSONObject): String? {
        if (!on) return null
        // This writes into the caller's object, so the JSONObject that was passed in keeps the
        // stamp afterwards.
        o.put("at", System.currentTimeMillis())
        val aad = "pocketcrew link\n$kind".toByteArray(Charsets.UTF_8)
        return "e3:" + Base64.encodeToString(seal(o.toString().toByteArray(Charsets.UTF_8), aad), Base64.NO_WRAP)
    }

    // Returns null unless the link opens under our key for this kind and its
    // "at" stamp is within maxAgeMs of now.
    fun openLink(kind: String, s: String, maxAgeMs: Long = 60_000L): JSONObject? {
        if (!on || !s.startsWith("e3:")) return null
        return try {
            val sealed = Base64.decode(s.substring(3), Base64.DEFAULT)
            val aad = "pocketcrew link\n$kind".toByteArray(Charsets.UTF_8)
            val o = JSONObject(String(open(sealed, aad), Charsets.UTF_8))
            // The absolute difference accepts stamps up to maxAgeMs in the future as well as in
            // the past. A missing "at" reads as 0 and fails the check.
            if (kotlin.math.abs(System.currentTimeMillis() - o.optLong("at", 0)) <= maxAgeMs) o else null
        } catch (_: Exception) { null }
    }

    // A message that can't be opened is shown as such, not passed through.
    fun decryptText(s: String): String {
        // An empty string passes through unchanged even with a key set.
        if (!s.startsWith(TEXT_PREFIX)) {
            // with a key set, non-empty plaintext is not shown
            return if (!on || s.isEmpty()) s else NOT_SEALED
        }
        if (!on) return "(Encrypted. Pair this phone with the PC again to read it.)"
        return try {
            val sealed = Base64.decode(s.substring(TEXT_PREFIX.length), Base64.DEFAULT)
            String(open(sealed), Charsets.UTF_8)
        } catch (_: Exception) {
            "(Couldn't decrypt this. The phone and PC may have different keys: pair them again.)"
        }
    }

    fun decryptBytes(b: ByteArray): ByteArray {
        // Without the marker, the result is empty output when a key is set and the input unchanged
        // otherwise. With the marker but no key, the result is empty, since the payload can't be
        // opened.
        if (b.size < 4 || b[0] != MAGIC[0] || b[1] != MAGIC[1] ||
            b[2] != MAGIC[2] || b[3] != MAGIC[3]) return if (on) ByteArray(0) else b
        if (!on) return ByteArray(0)
        // The marker is skipped before open; a failed open gives empty bytes instead of an
        // exception.
        return try { open(b.copyOfRange(4, b.size)) } catch (_: Exception) { ByteArray(0) }
    }
}
