/*
 * Collects packages from the history and the wishlist and sends the installed versions of those
 * packages to the server. It keeps only the apps the reply marks as updated, optionally only
 * wishlisted ones. It posts one notification unless the same update set was already announced. A
 * failed server call makes WorkManager retry, and every other early exit reports success.
 */
package com.taldaza.store.work

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.taldaza.store.MainActivity
import com.taldaza.store.R
import com.taldaza.store.data.Api
import com.taldaza.store.data.InstalledApps
import com.taldaza.store.data.Prefs
import com.taldaza.store.install.Notify

/**
 * Background worker: checks installed apps against the server and posts a
 * summary notification when updates are found.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Check every installed app that appears in the history or the wishlist.
        Prefs.refreshWishlist(applicationContext)
        // Both refresh calls run before .value is read on the next line.
        Prefs.refreshHistory(applicationContext)
        val pkgs = (Prefs.history.value.map { it.pkg } + Prefs.wishlist.value.map { it.pkg }).toSet()
        if (pkgs.isEmpty()) return Result.success()

        val installed = InstalledApps.list(applicationContext)
            .filter { it.pkg in pkgs }
        // Maps each package name to its installed versionName. If a package appears twice, the
        // last entry wins.
        val payload = installed.associate { it.pkg to it.versionName }
        if (payload.isEmpty()) return Result.success()

        val res = try {
            Api.updates(payload)
        } catch (_: Exception) {
            // Only the server call leads to retry, so WorkManager runs the whole check again
            // later.
            return Result.retry()
        }
        // In wishlist-only mode, notify only for wishlisted app ids.
        var updated = res.apps.filter { it.hasUpdate }
        if (with(Prefs) { applicationContext.notifWishlistOnly }) {
            // The wishlist filter matches by app id, while the payload above matched by package
            // name.
            val wish = Prefs.wishlist.value.map { it.appId }.toSet()
            updated = updated.filter { it.id in wish }
        }
        if (updated.isEmpty()) return Result.success()

        // De-duplicate: don't re-notify for the same set.
        val prefs = applicationContext.getSharedPreferences("updates", Context.MODE_PRIVATE)
        // The key follows the order of the server reply, for example "a.b:1.2,c.d:3.0". Any
        // changed version, or a different order, gives a new key and a new notification.
        val key = updated.joinToString(",") { "${it.pkg}:${it.version}" }
        if (prefs.getString("last_notified", "") == key) return Result.success()
        // The key is stored before the enabled check below, so a set counts as notified even when
        // the notification is not shown.
        prefs.edit().putString("last_notified", key).apply()

        // With the fixed request code 1 and FLAG_UPDATE_CURRENT, later runs reuse this
        // PendingIntent and update its extras.
        val tap = PendingIntent.getActivity(
            applicationContext, 1,
            Intent(applicationContext, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_TAB, "myapps")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // At most four titles are shown, joined with an Arabic comma, while the content title
        // counts all updates.
        val names = updated.take(4).joinToString("، ") { it.title }
        val n = NotificationCompat.Builder(applicationContext, Notify.CHANNEL_UPDATES)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle("${updated.size} تحديث متاح")
            .setContentText(names)
            .setStyle(NotificationCompat.BigTextStyle().bigText(names))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()

        val nm = NotificationManagerCompat.from(applicationContext)
        // The fixed notification id 2 means each new summary replaces the previous one.
        if (nm.areNotificationsEnabled()) {
            (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(2, n)
        }
        return Result.success()
    }
}
