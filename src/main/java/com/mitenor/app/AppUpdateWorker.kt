/*
 * Downloads and verifies a release APK as a WorkManager job. doWork parses the release from its
 * input data and returns at once if a saved file still verifies. Otherwise it streams the download
 * into a part file named with the work id, verifies it, and renames it to the path from
 * updateFile. Progress is published under UPDATE_BYTES and failures under UPDATE_ERROR. Messages
 * from IllegalArgumentException reach the user, and any other exception is replaced by a generic
 * message. verifyUpdate checks size, SHA-256, package name, version code and signers before a file
 * is accepted.
 */
package com.mitenor.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class AppUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    private fun failure(message: String): Result =
        Result.failure(workDataOf(UPDATE_ERROR to message))

    override fun doWork(): Result {
        val update = try {
            UpdateInfo.parse(inputData.getString(UPDATE_INFO).orEmpty())
        } catch (_: Exception) {
            return failure("The release information is invalid. Try checking for updates again.")
        }
        val context = applicationContext
        val target = updateFile(context, update.versionCode)
        // Naming the part file with the work id keeps two runs for the same version from writing
        // to one file.
        val partial = File(target.parentFile, "${update.versionCode}-$id.part")
        try {
            // Reuse an earlier download if it still verifies, otherwise discard it.
            if (target.exists()) {
                try {
                    verifyUpdate(context, target, update)
                    return Result.success()
                } catch (_: Exception) {
                    target.delete()
                }
            }
            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case.
            require(target.parentFile!!.mkdirs() || target.parentFile!!.isDirectory)
            downloadUpdate(
                update,
                partial,
                { isStopped },
                { progress -> setProgressAsync(workDataOf(UPDATE_BYTES to progress)).get() },
            )
            verifyUpdate(context, partial, update)
            // A stop that arrives after verification aborts before the rename; the
            // IllegalStateException maps to the generic message.
            check(!isStopped)
            require(partial.renameTo(target)) { "The update could not be saved. Check free storage and try again." }
            return Result.success()
        } catch (cause: Exception) {
            return failure(
                when (cause) {
                    is IllegalArgumentException -> cause.message ?: "Update verification failed."
                    else -> "The update could not be downloaded. Check your connection and free storage, then retry."
                },
            )
        } finally {
            // Runs on every exit; after a successful rename the part file no longer exists.
            partial.delete()
        }
    }
}

fun downloadUpdate(info: UpdateInfo, partial: File, stopped: () -> Boolean, progress: (Long) -> Unit) {
    val connection = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 20_000
        instanceFollowRedirects = false
    }
    try {
        // Redirects are not followed, so a redirect status also ends here.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IllegalArgumentException("The download is unavailable. Try again later.")
        }
        connection.inputStream.use { input ->
            partial.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var downloaded = 0L
                var reported = 0L
                while (true) {
                    // Checked before each read, so cancellation takes effect within one buffer.
                    if (stopped()) {
                        throw IllegalStateException("Download cancelled.")
                    }
                    val bytes = input.read(buffer)
                    if (bytes < 0) break
                    downloaded += bytes
                    // Fails as soon as the stream exceeds the declared size, before the extra
                    // bytes are written.
                    if (downloaded > info.apkSize) {
                        throw IllegalArgumentException("The download is larger than the verified release.")
                    }
                    output.write(buffer, 0, bytes)
                    // Reports after every 256 KiB and once at exactly the declared size. Example:
                    // with full 64 KiB reads of a 600 KiB file, reports come at 256, 512 and 600
                    // KiB.
                    if (downloaded - reported >= 256 * 1024 || downloaded == info.apkSize) {
                        reported = downloaded
                        progress(downloaded)
                    }
                }
                // Flushes the data to storage before the file is hashed and renamed.
                output.fd.sync()
            }
        }
    } finally {
        connection.disconnect()
    }
}

fun updateFile(context: Context, code: Int): File = File(context.filesDir, "updates/$code.apk")

fun verifyUpdate(context: Context, file: File, info: UpdateInfo) {
    // The cheap length check runs before the whole file is hashed.
    if (file.length() != info.apkSize) {
        throw IllegalArgumentException("The download is incomplete. Download it again.")
    }
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val bytes = input.read(buffer)
            if (bytes < 0) break
            digest.update(buffer, 0, bytes)
        }
    }
    // Lowercase hex compared exactly with apkSha256, so an uppercase value in the release never
    // matches.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    if (actual != info.apkSha256) {
        throw IllegalArgumentException("The downloaded update failed its integrity check. Download it again.")
    }
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }
    // A null result means the file could not be parsed as a package.
    val archive = context.packageManager.getPackageArchiveInfo(file.path, flags)
        ?: throw IllegalArgumentException("The download is not a valid Android app.")
    val installed = context.packageManager.getPackageInfo(context.packageName, flags)
    fun versionCode(packageInfo: android.content.pm.PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
    val archiveVersion = versionCode(archive)
    val installedVersion = versionCode(installed)
    // The archive must be this package, have exactly the release's version code, and be no older
    // than the installed version.
    if (
        archive.packageName != context.packageName ||
        archiveVersion != info.versionCode.toLong() ||
        archiveVersion < installedVersion
    ) {
        throw IllegalArgumentException("This update is not compatible with the installed Mitenor app.")
    }
    // Every signer of the download must also be a signer of the installed app.
    val sameSigner = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // A null or empty signer list fails the check.
        val archiveSigners = archive.signingInfo?.apkContentsSigners
        archiveSigners != null &&
            archiveSigners.all { archiveSigner ->
                context.packageManager.hasSigningCertificate(
                    context.packageName,
                    archiveSigner.toByteArray(),
                    PackageManager.CERT_INPUT_RAW_X509,
                )
            } &&
            archiveSigners.isNotEmpty()
    } else {
        // Before API 28, the archive's signature set must exactly equal the installed app's set
        // and must not be empty.
        @Suppress("DEPRECATION")
        archive.signatures?.isNotEmpty() == true &&
            archive.signatures?.map { it.toCharsString() }?.toSet() ==
            installed.signatures?.map { it.toCharsString() }?.toSet()
    }
    if (!sameSigner) {
        throw IllegalArgumentException("This update has a different signing identity. Your installed app has been kept.")
    }
}
