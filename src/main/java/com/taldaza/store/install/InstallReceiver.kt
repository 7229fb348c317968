/*
 * Turns the PackageInstaller callback broadcast for one app's install into download-state changes
 * and notifications. It reads the app id, title and APK path from the intent extras. A user-action
 * status starts the system confirmation screen, either directly or from a notification. Success
 * marks the download done, records the APK hash in the background and lists any pending OBB files.
 * Every other status becomes a user-facing message.
 */
package com.taldaza.store.install

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.IntentCompat
import com.taldaza.store.App
import com.taldaza.store.data.Prefs
import com.taldaza.store.util.Hash
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Receives the PackageInstaller session result: success, a user-action request, or failure. */
class InstallReceiver : BroadcastReceiver() {
    /**
     * Extra keys that onReceive reads, so the code that creates the session's callback intent must
     * use the same keys.
     */
    companion object {
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_FILE = "file"
        const val EXTRA_TITLE = "title"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id reads as 0, which later skips recording the install and its hash.
        val appId = intent.getIntExtra(EXTRA_APP_ID, 0)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val file = intent.getStringExtra(EXTRA_FILE)
        // A missing status counts as a generic failure and falls through to the else branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system's confirmation screen. If it is absent, the broadcast is ignored.
                val confirm: Intent? = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                if (confirm != null) {
                    // A receiver context has no task of its own, so the activity needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Inline if our UI is in front, else notify (user taps to proceed)
                    if (App.inForeground) context.startActivity(confirm) else {
                        // Using appId as the request code keeps one PendingIntent per app, and
                        // FLAG_UPDATE_CURRENT refreshes its extras if one already exists.
                        val pi = PendingIntent.getActivity(context, appId, confirm,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        Notify.show(context, appId, title, "التحميل خلص — اضغط للتثبيت", pi)
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Downloads.setState(appId, Downloads.State.DONE, "اتثبت")
                // The preference is read before the coroutine starts, and the coroutine uses this
                // captured value.
                val autoClean = with(Prefs) { context.autoClean }
                // Persist app ↔ sha-256 and delete the APK if the user opted in — both off the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    if (appId > 0 && file != null) {
                        // Any hashing error, such as a missing file, stores an empty hash instead
                        // of failing the coroutine.
                        val sha = runCatching { Hash.sha256(File(file)) }.getOrDefault("")
                        Prefs.markInstalled(context, appId, sha)
                    }
                    // Deletion runs after hashing in the same coroutine, so the file is still
                    // there when it is hashed.
                    if (autoClean) file?.let { File(it).delete() }
                }
                // Shown right away, without waiting for the background work to finish.
                Notify.show(context, appId, title, "اتثبت بنجاح ✓")
                // The APK landed; if it had OBB data files, surface each one so it can be moved by hand.
                val obbs = Installer.pendingObb.remove(appId)
                if (!obbs.isNullOrEmpty()) {
                    obbs.forEachIndexed { i, o ->
                        val dest = o.pkg?.let { "Android/obb/$it/${o.fileName}" } ?: "Android/obb/"
                        // For appId 3 and the second file (i=1), the id is 900_061. Notify then
                        // posts it as 910_061.
                        Notify.show(context, 900_000 + appId * 20 + i, "$title — ملف بيانات إضافي (OBB)",
                            "اللعبة اتثبتت، بس محتاجة ملف بيانات يتنقل يدويًا.\n" +
                            "الملف: ${o.file.absolutePath}\n" +
                            "المكان المطلوب: $dest\n" +
                            "أضمن طريقة: وصّل الموبايل بكمبيوتر بكابل USB وانقله من هناك. " +
                            "على أندرويد 11 وأحدث، أغلب مدراء الملفات مش بتقدر توصل للمجلد ده.")
                    }
                }
            }
            else -> {
                val msg = when (status) {
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                        val sysMsg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        // Compat builds the message from the system text, SDK level and supported
                        // ABIs.
                        Compat.describeIncompatible(sysMsg, Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS.toList())
                    }
                    PackageInstaller.STATUS_FAILURE_INVALID -> "ملف التثبيت بايظ أو ناقص"
                    PackageInstaller.STATUS_FAILURE_BLOCKED -> "التثبيت اتمنع من إعدادات الموبايل"
                    // Signature mismatch with the installed copy.
                    PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        "النسخة المتثبتة على موبايلك موقّعة بتوقيع مختلف — امسحها الأول وبعدين ثبّت"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "المساحة مش كفاية"
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "اتلغى التثبيت"
                    else -> intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "فشل التثبيت"
                }
                Downloads.setState(appId, Downloads.State.FAILED, msg)
                // The APK failed, so a pending OBB has nothing to pair with — drop its cache copy.
                Installer.pendingObb.remove(appId)?.forEach { runCatching { it.file.delete() } }
                // An aborted install still sets FAILED but posts no notification.
                if (status != PackageInstaller.STATUS_FAILURE_ABORTED) Notify.show(context, appId, title, msg)
            }
        }
    }
}
