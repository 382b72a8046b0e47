package com.mitenor.app

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File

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
        // The work id in the name keeps concurrent or retried runs from sharing one partial file.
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
            // mkdirs returns false when the directory already exists, hence the isDirectory
            // fallback.
            require(target.parentFile!!.mkdirs() || target.parentFile!!.isDirectory)
            update.downloadUpdate(
                partial,
                { isStopped },
                { progress -> setProgressAsync(workDataOf(UPDATE_BYTES to progress)).get() },
            )
            verifyUpdate(context, partial, update)
            // A stop requested during verification aborts before the file is promoted; the
            // resulting IllegalStateException gets the generic message.
            check(!isStopped)
            require(partial.renameTo(target)) { "The update could not be saved. Check free storage and try again." }
            return Result.success()
        } catch (cause: Exception) {
            // Only IllegalArgumentException messages reach the user; any other cause gets the
            // generic text.
            return failure(
                when (cause) {
                    is IllegalArgumentException -> cause.message ?: "Update verification failed."
                    else -> "The update could not be downloaded. Check your connection and free storage, then retry."
                },
            )
        } finally {
            partial.delete()
        }
    }
}
