/*
 * Handles a finished DownloadManager download that Downloads has metadata for, then on an IO
 * coroutine reads its status, drops its tracking entry and either marks it failed or installs it.
 * Before installing it records a history entry when the app id is positive. An install exception
 * marks the state failed, shows a notification and deletes the file.
 */
package com.taldaza.store.install

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.taldaza.store.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Receives DownloadManager's completion broadcast and chains the install
 * of the downloaded file.
 */
class DownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Ids for which Downloads.meta returns null are ignored before goAsync is called.
        val meta = Downloads.meta(context, id) ?: return

        // goAsync keeps the broadcast alive after onReceive returns, and the finally block below
        // releases it on every path.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // A null cursor or an empty result counts as a failed download.
                val success = dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
                    c.moveToFirst() &&
                        c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                        DownloadManager.STATUS_SUCCESSFUL
                } ?: false

                // The id is forgotten before the success check, so failed downloads lose their
                // metadata too.
                Downloads.forget(context, id)
                if (!success) {
                    Downloads.setState(meta.appId, Downloads.State.FAILED, "فشل التحميل")
                    return@launch
                }
                Downloads.setState(meta.appId, Downloads.State.INSTALLING, "جاري التثبيت…")
                // An app id of zero or below skips the history entry.
                if (meta.appId > 0) {
                    Prefs.recordHistory(context, Prefs.HistoryEntry(
                        meta.appId, meta.title, meta.pkg, meta.icon, "", "", meta.url,
                        false, System.currentTimeMillis()
                    ))
                }
                try {
                    Installer.install(context, File(meta.file), meta.appId, meta.title)
                } catch (e: Exception) {
                    // Only an InstallError's own message reaches the user; any other exception
                    // gets a generic message.
                    val msg = (e as? Installer.InstallError)?.message ?: "حصلت مشكلة في التثبيت"
                    Downloads.setState(meta.appId, Downloads.State.FAILED, msg)
                    Notify.show(context, meta.appId, meta.title, msg, null)
                    File(meta.file).delete()
                }
            } finally {
                pending.finish()
            }
        }
    }
}
