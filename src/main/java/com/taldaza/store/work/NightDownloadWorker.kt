/*
 * Defers an app download to a nightly window of 02:00 to 05:00 local time through WorkManager.
 * schedule packs the download parameters into the work's input data. It then enqueues a one-time
 * request delayed until the next 02:00, keyed by app id, so a newer schedule replaces a pending
 * one. When the work runs, doWork checks the clock. Outside the window it schedules itself again
 * with the same input. Inside the window it passes everything to Downloads.enqueue with nightMode
 * set.
 */
package com.taldaza.store.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.taldaza.store.install.Downloads
import java.util.Calendar
import java.util.concurrent.TimeUnit

class NightDownloadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Keys under which schedule writes each parameter into Data and doWork reads it back; both
     * sides must use the same names.
     */
    companion object {
        const val KEY_APP_ID = "app_id"
        const val KEY_CD = "content_disposition"
        const val KEY_COOKIES = "cookies"
        const val KEY_ICON = "icon"
        const val KEY_MIME = "mime"
        const val KEY_PKG = "pkg"
        const val KEY_REFERER = "referer"
        const val KEY_TITLE = "title"
        const val KEY_UA = "ua"
        const val KEY_URL = "url"

        // Download window 02:00–05:00 (device local time).
        const val WINDOW_START_HOUR = 2
        /**
         * The end hour is exclusive: inWindowNow accepts hours 2, 3 and 4, so 04:59 is inside and
         * 05:00 is not.
         */
        const val WINDOW_END_HOUR = 5

        /**
         * One unique work name per app id keeps at most one pending night download per app.
         */
        private fun workName(appId: Int) = "night_dl_$appId"

        /** True if the current device time is inside the download window. */
        fun inWindowNow(): Boolean {
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            return hour in WINDOW_START_HOUR until WINDOW_END_HOUR
        }

        /** Milliseconds until the next window start (02:00). */
        fun millisToNextWindow(): Long {
            val now = Calendar.getInstance()
            val next = (now.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, WINDOW_START_HOUR)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // If today's 02:00 is not after now, meaning it is already 02:00 or later, the
                // target moves to tomorrow. At 23:00 the delay is 3 h, and at 03:00 it is 23 h.
                if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
            }
            return next.timeInMillis - now.timeInMillis
        }

        /**
         * Schedules the download for the next 02:00 window start, replacing any pending
         * night download of the same app. The worker calls [Downloads.enqueue] when it runs
         * inside the window.
         */
        fun schedule(
            ctx: Context, url: String, appId: Int, title: String, pkg: String, icon: String,
            userAgent: String? = null, cookies: String? = null, referer: String? = null,
            contentDisposition: String? = null, mime: String? = null,
        ) {
            val data = Data.Builder()
                .putString(KEY_URL, url).putInt(KEY_APP_ID, appId)
                .putString(KEY_TITLE, title).putString(KEY_PKG, pkg).putString(KEY_ICON, icon)
                .putString(KEY_UA, userAgent).putString(KEY_COOKIES, cookies)
                .putString(KEY_REFERER, referer).putString(KEY_CD, contentDisposition)
                .putString(KEY_MIME, mime)
                .build()
            // The request waits for both the delay and a connected network. If the network only
            // comes back after 05:00, doWork finds itself outside the window and schedules again.
            val req = OneTimeWorkRequest.Builder(NightDownloadWorker::class.java)
                .setInitialDelay(millisToNextWindow(), TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setInputData(data)
                .build()
            // REPLACE cancels any pending request with the same name before this one is enqueued.
            WorkManager.getInstance(ctx).enqueueUniqueWork(workName(appId), ExistingWorkPolicy.REPLACE, req)
        }

        fun cancel(ctx: Context, appId: Int) {
            WorkManager.getInstance(ctx).cancelUniqueWork(workName(appId))
        }
    }

    override suspend fun doWork(): Result {
        // Without a URL there is nothing to download, so the work fails. A missing app id reads as
        // 0.
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        val appId = inputData.getInt(KEY_APP_ID, 0)
        // Outside the window: reschedule for the next one.
        if (!inWindowNow()) {
            // Passes the stored values back unchanged. A missing title, pkg or icon becomes an
            // empty string, the same as in the enqueue call below.
            schedule(applicationContext, url, appId,
                inputData.getString(KEY_TITLE) ?: "", inputData.getString(KEY_PKG) ?: "",
                inputData.getString(KEY_ICON) ?: "",
                inputData.getString(KEY_UA), inputData.getString(KEY_COOKIES),
                inputData.getString(KEY_REFERER), inputData.getString(KEY_CD), inputData.getString(KEY_MIME))
            return Result.success()
        }
        Downloads.enqueue(applicationContext, url, appId,
            inputData.getString(KEY_TITLE) ?: "", inputData.getString(KEY_PKG) ?: "",
            inputData.getString(KEY_ICON) ?: "",
            inputData.getString(KEY_UA), inputData.getString(KEY_COOKIES),
            inputData.getString(KEY_REFERER), inputData.getString(KEY_CD), inputData.getString(KEY_MIME),
            nightMode = true)
        // Success only means the download was handed to Downloads.enqueue; this worker does not
        // track its outcome.
        return Result.success()
    }
}
