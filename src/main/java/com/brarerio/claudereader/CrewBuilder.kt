/*
 * Carries crew files between the phone, the PC and other apps. ask sends the install-preview and
 * install operations to the PC over the same control road as CrewSetup.ask. slug turns a crew name
 * into a file name. sendFile hands a crew file to another app through the FileProvider, copyFile
 * puts its text on the clipboard, and saveFile writes it into Downloads and reports where.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File

/** Crew files in and out: the PC's install operations, and sharing a crew file from the phone. */
object CrewBuilder {
    private const val TYPE = "application/json"

    /** install-preview and install, answered by the PC like every other crew-setup command. */
    fun ask(prefs: Prefs, body: JSONObject): JSONObject = CrewSetup.ask(prefs, body, 45_000L)

    /**
     * Lower case letters and digits, each other run of characters becoming one dash, with no dash
     * at either end: "Sales & Support Crew!" gives "sales-support-crew". A name with no letter or
     * digit gives "".
     */
    fun slug(name: String): String =
        name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /** Offers the file to any app that takes one, through the "shared" cache folder. */
    fun sendFile(a: Activity, name: String, json: String) {
        val file = File(File(a.cacheDir, "shared").apply { mkdirs() }, name)
        file.writeText(json)
        val uri = FileProvider.getUriForFile(a, "${BuildConfig.APPLICATION_ID}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType(TYPE)
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri(name, uri) }
        a.startActivity(Intent.createChooser(send, "Share $name"))
    }

    /** The whole file as text, labelled with its name. */
    fun copyFile(a: Activity, name: String, json: String) {
        (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(name, json))
    }

    /**
     * Writes the file into Downloads (the shared folder from Android 10, the app's own Downloads
     * folder before it) and hands done the sentence to show, whether it worked or not.
     */
    fun saveFile(a: Activity, name: String, json: String, done: (String) -> Unit) {
        val where = try {
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, TYPE)
                }
                val uri = a.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Downloads is not available.")
                a.contentResolver.openOutputStream(uri)!!.use { it.write(json.toByteArray()) }
                "Downloads"
            } else {
                val dir = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: throw IllegalStateException("Storage is not available.")
                File(dir, name).writeText(json)
                dir.path
            }
        } catch (e: Exception) {
            done("Could not save $name: ${e.message ?: "no reason given"}")
            return
        }
        done("Saved $name in $where.")
    }
}
