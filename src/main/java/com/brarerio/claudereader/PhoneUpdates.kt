/*
 * Finds, downloads and checks a newer Android build of this app from a signed release catalog
 * fetched over HTTPS. check downloads a wrapper, verifies its EdDSA signature, rejects expired,
 * unsupported or rolled-back catalogs using the sequence and digest kept in shared preferences,
 * and returns the compatible release with the highest versionCode. download calls check again and
 * continues only if the same release is still offered. It streams the APK to a .part file, which
 * validate checks for size, SHA-256, release signature, package name, version and signer before it
 * is renamed. installIntent validates again, then hands the file to the installer through
 * FileProvider.
 */
package com.brarerio.claudereader

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.time.Instant

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey

import org.json.JSONObject

class PhoneUpdates(private val context: Context) {
    /**
     * pkg keeps the raw package entry, so download and validate can read url, size, sha256,
     * signature and keyId from it, and download can compare it as text with a fresh check.
     */
    data class Release(
        val id: String,
        val version: String,
        val code: Long,
        val severity: String,
        val notes: String,
        val pkg: JSONObject
    )

    /**
     * Holds the sequence and payload digest of the last accepted catalog across runs, so check can
     * detect rollback.
     */
    private val state = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    /**
     * The getter calls mkdirs on every access, so the directory is recreated if the cache was
     * cleared between calls.
     */
    private val dir get() = File(context.cacheDir, "updates").apply { mkdirs() }

    private fun debugConfig(): JSONObject? = null

    /**
     * Reads name from debugConfig when that returns an object; otherwise the fallback is used.
     */
    private fun config(name: String, fallback: String) =
        debugConfig()?.optString(name, fallback) ?: fallback
    private val keyId get() = config("keyId", "pocketcrew-2026")
    private val publicKey get() = config("publicKey", "MCowBQYDK2VwAyEAwYNzX8AYUP7Lc/8dqdNUqrCZOLeaAFlLBHBRsx/Wjuc=")
    private val channel get() = "android-website"
    /**
     * Removing the ".test" suffix makes a test build open the listing of the base id, for example
     * "a.b.test" becomes "a.b".
     */
    fun playIntent(): Intent {
        val uri = Uri.parse(
            "https://play.google.com/store/apps/details?id=" + context.packageName.removeSuffix(".test")
        )
        return Intent(Intent.ACTION_VIEW, uri)
    }
    /**
     * Accepts only https addresses with no user info and no fragment. A failure throws
     * IllegalArgumentException, so callers use this as an assertion; a malformed address already
     * throws from URL.
     */
    private fun allowed(address: String): URL {
        val url = URL(address)
        val ready = url.userInfo == null && url.ref == null && url.protocol == "https"
        if (!ready) throw IllegalArgumentException("A secure update address is required")
        return url
    }
    private fun connection(address: String): HttpURLConnection {
        val url = allowed(address)
        MaintenanceNetwork.guard(context, url)
        val connection = url.openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx reaches the status handling and is treated as an
        // error instead of silently moving to another host.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        return connection
    }

    private fun verify(bytes: ByteArray, signature: String, id: String) {
        // The signature must name the configured key id. The signature is then checked over
        // exactly the bytes given, and bad Base64 makes decode throw.
        val trusted = keyId.isNotEmpty() && publicKey.isNotEmpty() && id == keyId
        if (!trusted) throw IllegalArgumentException("No trusted release key matches this update")
        val key = EdDSAPublicKey(
            X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))
        )
        val verifier = EdDSAEngine()
        verifier.initVerify(key)
        verifier.update(bytes)
        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
            throw IllegalArgumentException("Update signature did not match")
        }
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    /**
     * Gives lowercase two-digit hex, which matches the regex in candidate and the string
     * comparison in validate.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    fun installedCode(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older devices widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    @Synchronized
    fun check(): Release? = synchronized(MaintenanceNetwork) {
        val address = config("catalog", "https://updates.example/versions/android-website.json")
        if (address.isEmpty()) throw IllegalArgumentException("No signed update list has been published for this build")
        val connection = connection(address)
        val wrapper = try {
            MaintenanceNetwork.pace(URL(address))
            // 404 and 410 mean no catalog is published yet. Only 200 continues; every other status
            // aborts the check.
            when (val status = MaintenanceNetwork.inspect(context, URL(address), connection)) {
                404, 410 -> throw IllegalArgumentException("No update list is on the website yet. The download page has the newest version.")
                200 -> Unit
                else -> throw IllegalArgumentException("Update check unavailable ($status)")
            }
            JSONObject(connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Caps the catalog at 1 MiB. The check runs before each chunk is written, so
                    // 1,048,000 bytes plus an 8192-byte read fails.
                    require(output.size() + read <= 1024 * 1024)
                    output.write(buffer, 0, read)
                }
                output.toByteArray().toString(Charsets.UTF_8)
            })
        } finally {
            connection.disconnect()
        }
        // The signature is checked over the decoded payload before any catalog field is read. The
        // key id comes from the unsigned wrapper but must match keyId.
        verify(
            Base64.decode(wrapper.getString("payload"), Base64.DEFAULT),
            wrapper.getString("signature"), wrapper.getString("keyId")
        )
        val payload = Base64.decode(wrapper.getString("payload"), Base64.DEFAULT)
        val catalog = JSONObject(payload.toString(Charsets.UTF_8))
        // schemaVersion must be 1 and expiresAt must be a future ISO-8601 instant. A malformed
        // date makes Instant.parse throw.
        val fresh = catalog.getInt("schemaVersion") == 1 &&
            Instant.parse(catalog.getString("expiresAt")).toEpochMilli() > System.currentTimeMillis()
        if (!fresh) throw IllegalArgumentException("Update list expired or unsupported")
        val sequence = catalog.getLong("sequence")
        // Hashing the exact signed bytes lets an identical catalog with the same sequence be
        // accepted again.
        val digest = hex(sha256(payload))
        // The default of -1 lets the first catalog with sequence 0 or higher through.
        val previousSequence = state.getLong("sequence", -1)
        // Refuse a rolled-back list, or a different list reusing the last accepted sequence number
        val replay = sequence < previousSequence || (
            sequence == previousSequence && digest != state.getString("digest", ""))
        if (replay) {
            throw IllegalArgumentException("An older or changed update list was refused")
        }
        val releases = catalog.getJSONArray("releases")
        require(releases.length() <= 100)
        // Keeps this channel's entries, turns each into a Release through candidate and picks the
        // highest code. The result is null when nothing is newer. Because candidate can throw, one
        // malformed matching entry aborts the whole check.
        val compatible = (0 until releases.length()).map { releases.getJSONObject(it) }
            .filter { it.optString("channel") == channel }
            .mapNotNull { choice -> candidate(choice) }
            .maxByOrNull { it.code }
        // State is committed only after every check passes, even when compatible is null. commit
        // is synchronous, and require throws if it fails.
        require(state.edit().putLong("sequence", sequence).putString("digest", digest).commit())
        compatible
    }

    private fun candidate(choice: JSONObject): Release? {
        val array = choice.getJSONArray("packages")
        // Uses the first android package entry whose applicationId equals this app's package name.
        val pkg = (0 until array.length()).map { array.getJSONObject(it) }.firstOrNull {
            it.optString("platform") == "android" && it.optString("applicationId") == context.packageName
        } ?: return null
        val code = pkg.getLong("versionCode")
        // The code must be newer than the installed one. minSdk defaults to 26 when absent.
        val compatible = code > installedCode() && pkg.optInt("minSdk", 26) <= Build.VERSION.SDK_INT
        if (!compatible) return null
        val abis = pkg.optJSONArray("abis")
        // A missing abis list allows any device; otherwise at least one listed ABI must be
        // supported.
        if (abis != null && (0 until abis.length()).none { Build.SUPPORTED_ABIS.contains(abis.getString(it)) }) {
            return null
        }
        require(allowed(pkg.getString("url")) != null)
        val size = pkg.getLong("size")
        // Size must be between 1 byte and 128 MiB (134,217,728 bytes).
        require(size in 1..128L * 1024 * 1024)
        require(pkg.getString("sha256").matches(Regex("[a-f0-9]{64}")))
        // Entries with minimum or maximum throw instead of being skipped, so they fail the whole
        // check.
        if (choice.has("minimum") || choice.has("maximum")) {
            throw IllegalArgumentException("This update needs a combined PC and relay compatibility check")
        }
        return Release(
            choice.getString("id"), choice.getString("version"), code,
            choice.optString("severity", "normal"), choice.optString("notes").take(10_000), pkg
        )
    }

    @Synchronized
    fun download(release: Release, progress: (Long, Long) -> Unit = { _, _ -> }): File =
        synchronized(MaintenanceNetwork) {
        // Repeats the check so a stale Release is refused. The package entries are compared as
        // JSON strings.
        val current = check()
        if (current == null || current.id != release.id || current.code != release.code ||
            current.pkg.toString() != release.pkg.toString()
        ) {
            throw IllegalArgumentException("The update changed. Check again")
        }
        val destination = File(dir, "candidate.apk")
        val part = File(dir, "candidate.part")
        // Clears leftovers from an earlier attempt so a stale file cannot pass as the new
        // download.
        destination.delete(); part.delete()
        val connection = connection(release.pkg.getString("url"))
        try {
            MaintenanceNetwork.pace(URL(release.pkg.getString("url")))
            val status = MaintenanceNetwork.inspect(context, URL(release.pkg.getString("url")), connection)
            if (status != 200) {
                throw IllegalArgumentException("Update download unavailable ($status)")
            }
            val expected = release.pkg.getLong("size")
            var total = 0L; var reported = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    progress(0, expected)
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        total += read
                        // Stops as soon as the stream passes the size the catalog promised.
                        if (total > expected) throw IllegalArgumentException("Update is larger than expected")
                        output.write(buffer, 0, read)
                        // Reports roughly every 1%. For 50,000,000 bytes the step is 500,000.
                        // Below 100 bytes the step is 0, so every read reports.
                        val updateStep = expected / 100
                        if (total - reported >= updateStep || total == expected) {
                            progress(total, expected); reported = total
                        }
                    }
                    if (total != expected) throw IllegalArgumentException("Update download was interrupted")
                    // Syncs to disk before the file is hashed and renamed.
                    output.fd.sync()
                }
            }
            // -1 tells the caller that downloading is done and verification is running.
            progress(-1, expected)
            validate(part, release)
            if (!part.renameTo(destination)) throw IllegalArgumentException("Failed requirement.")
        } catch (e: Throwable) {
            connection.disconnect()
            part.delete()
            throw e
        }
        connection.disconnect()
        part.delete()
        destination
    }

    fun validate(file: File, release: Release) {
        // Checks the cheap length first, before hashing the whole file.
        if (file.length() != release.pkg.getLong("size")) {
            throw IllegalArgumentException("Update size did not match")
        }
        val digest = file.inputStream().use { input ->
            val material = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            while (true) { val read = input.read(buffer); if (read < 0) break; material.update(buffer, 0, read) }
            material.digest()
        }
        if (hex(digest) != release.pkg.getString("sha256")) {
            throw IllegalArgumentException("Update checksum did not match")
        }
        // The release signature covers the APK's SHA-256 digest
        verify(digest, release.pkg.getString("signature"), release.pkg.getString("keyId"))
        // Signing certificates are requested through the API-level flag so signatures can compare
        // signers on both paths.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("Android could not verify this APK")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val code = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        // The archive must be this package, carry exactly the release code and still be newer than
        // the installed version.
        if (archive.packageName != context.packageName || code != release.code || release.code <= installedCode()) {
            throw IllegalArgumentException("Update is for a different app or version")
        }
        val expectedSigners = signatures(archive)
        // Both signer lists are sorted hashes and must be equal. A null or empty archive list is
        // refused.
        if (expectedSigners.isNullOrEmpty() || expectedSigners != signatures(installed)) {
            throw IllegalArgumentException("Update APK signer did not match this app")
        }
    }

    /**
     * Returns the sorted hex SHA-256 of each signer certificate, so the order Android reports them
     * in does not matter. apkContentsSigners is used on API 28 and above.
     */
    private fun signatures(info: PackageInfo): List<String>? {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: return null
        return signatures.map { hex(sha256(it.toByteArray())) }.sorted()
    }

    fun installIntent(file: File, release: Release): Intent {
        // Validates again because the file may have changed since download.
        validate(file, release)
        // The FileProvider authority is the package name plus ".files". clipData and the read flag
        // give the installer access to the URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .apply { clipData = ClipData.newRawUri("Verified update", uri) }
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
