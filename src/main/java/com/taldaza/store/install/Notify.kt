/*
 * Posts a high-priority, auto-cancelling notification on the install channel. Tapping it runs the
 * given PendingIntent, or reopens MainActivity.
 */
package com.taldaza.store.install

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.taldaza.store.MainActivity
import com.taldaza.store.R

object Notify {
    const val CHANNEL_UPDATES = "updates"
    const val CHANNEL_INSTALL = "install"

    fun show(ctx: Context, id: Int, title: String, text: String, pi: PendingIntent? = null) {
        // The default intent always uses request code 0, so every default notification shares it.
        val intent = pi ?: PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL_INSTALL)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(text.lineSequence().first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The post is skipped if notifications are disabled. Ids are offset by 10_000, so id 5
        // posts as 10_005.
        if (NotificationManagerCompat.from(ctx).areNotificationsEnabled())
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(10_000 + id, n)
    }
}
