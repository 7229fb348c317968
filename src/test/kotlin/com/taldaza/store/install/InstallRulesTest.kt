/*
 * Checks the rules around downloads and installs. In Downloads: the request headers, network type,
 * destination, progress, cancel and night scheduling. In Compat: the SDK and ABI checks and the
 * failure texts. In Installer: split selection, OBB path rules and OBB staging. In
 * InstallReceiver: how each session status maps to a task state, a message and a notification. It
 * uses the same Dev helpers and HeldSession as DownloadsTest, so installs are answered the same
 * way. The receive helper calls InstallReceiver.onReceive directly with an intent it builds. It
 * first makes sure a task exists, so the receiver has one to update.
 */
package com.taldaza.store.install

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.taldaza.store.data.Prefs
import com.taldaza.store.stub.StubSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldSession::class])
class InstallRulesTest {
    private val ctx get() = Dev.ctx

    @Before fun setUp() = Dev.setUp()
    @After fun tearDown() = Dev.clear()

    @Test fun requestHeadersWifiOnlyProgressCancelAndNightScheduling() {
        val base = StubSite.start()
        // With wifiOnly set, the request may only use Wi-Fi.
        with(Prefs) { ctx.wifiOnly = true }
        Downloads.enqueue(ctx, "${base}files/a.bin", 7, "a", "com.a", "", userAgent = "UA/1",
            cookies = "k=v", referer = "${base}app", contentDisposition = "attachment; filename=\"a-1.apk\"",
            mime = "application/vnd.android.package-archive")
        val id = Dev.task(7)!!.dlId
        val req = shadowOf(shadowOf(Dev.dm).getRequest(id))
        assertEquals(DownloadManager.Request.NETWORK_WIFI, req.allowedNetworkTypes)
        // The user agent, cookies and referer passed to enqueue are sent as the User-Agent, Cookie
        // and Referer headers.
        assertEquals(mapOf("User-Agent" to "UA/1", "Cookie" to "k=v", "Referer" to "${base}app"),
            req.requestHeaders.associate { it.first to it.second })
        // The file name comes from the content disposition and is placed in the Downloads
        // directory.
        assertEquals(File(Downloads.dir(ctx), "a-1.apk").path, req.destination.path)
        // Byte counts: progress stays below 0 until the total is known.
        req.bytesSoFar = 300
        // The app picks up the byte count from the shadow request without being told, so the test
        // polls for it.
        Dev.waitFor("bytes") { Dev.task(7)!!.downloaded == 300L }
        assertTrue(Dev.task(7)!!.progress < 0f)
        req.totalSize = 1200
        // Once the total is set, 300 of 1200 bytes gives a progress of 0.25.
        Dev.waitFor("progress") { Dev.task(7)!!.progress == 0.25f }
        Downloads.cancel(ctx, 7)
        // Cancel removes the request from DownloadManager entirely.
        assertEquals(0, shadowOf(Dev.dm).requestCount)

        with(Prefs) { ctx.wifiOnly = false; ctx.nightDownloads = true }
        Downloads.enqueue(ctx, "${base}files/b.apk", 8, "b", "com.b", "")
        val night = Dev.task(8)!!
        // With nightDownloads on, an ordinary enqueue only schedules the download. The task is
        // RUNNING with dlId 0, and nothing reaches DownloadManager.
        assertEquals(Downloads.State.RUNNING to 0L, night.state to night.dlId)
        assertTrue(night.message.contains("2") && night.message.contains("5"))
        assertEquals(0, shadowOf(Dev.dm).requestCount)
        // The worker's own call, inside the window, downloads at once on any network.
        Downloads.enqueue(ctx, "${base}files/b.apk", 8, "b", "com.b", "", nightMode = true)
        val dl = shadowOf(shadowOf(Dev.dm).getRequest(Dev.task(8)!!.dlId))
        // The night request also allows mobile data, not only Wi-Fi.
        assertTrue(dl.allowedNetworkTypes and DownloadManager.Request.NETWORK_MOBILE != 0)
    }

    @Test fun failedDownloadAndRejectedFiles() {
        val (app, url, _) = Dev.stubFile(101)
        Downloads.enqueue(ctx, url, app.id, app.title, app.pkg, app.icon)
        val failed = Dev.task(app.id)!!.dlId
        // Reports the first download as failed.
        Dev.complete(failed, DownloadManager.STATUS_FAILED)
        Dev.waitFor("failed") { Dev.task(app.id)!!.state == Downloads.State.FAILED }
        assertEquals("فشل التحميل", Dev.task(app.id)!!.message)
        // A failed download leaves no metadata and adds no history entry.
        assertNull(Downloads.meta(ctx, failed))
        assertTrue(Prefs.history.value.none { it.appId == app.id })

        // An XAPK asking for a newer Android: the preflight's message reaches task and notification.
        val (game, gameUrl, bytes) = Dev.stubFile(202)
        Downloads.enqueue(ctx, gameUrl, game.id, game.title, game.pkg, game.icon)
        val id = Dev.task(game.id)!!.dlId
        val file = File(shadowOf(shadowOf(Dev.dm).getRequest(id)).destination.path!!)
        file.writeBytes(bytes)
        Dev.complete(id, DownloadManager.STATUS_SUCCESSFUL)
        // The failure arrives after the preflight runs on the finished file, so the test polls for
        // it.
        Dev.waitFor("install error") { Dev.task(game.id)!!.state == Downloads.State.FAILED }
        // The expected text is built with 36 as the required SDK and the device's own SDK. This
        // matches what the stub's app 202 asks for.
        val msg = Compat.Problem.OlderSdk(36, Build.VERSION.SDK_INT).message
        assertEquals(msg, Dev.task(game.id)!!.message)
        Dev.waitFor("notification") { Dev.note(game.id) == msg }
        // A file that fails the preflight is deleted.
        assertFalse(file.exists())

        // Too small, missing, or a web page instead of a zip.
        val small = File(ctx.cacheDir, "small.apk").apply { writeBytes(ByteArray(1023)) }
        // An HTML page padded past 2000 bytes gets past the size check, so it reaches the web-page
        // message instead.
        val page = File(ctx.cacheDir, "page.apk").apply { writeText("<html>" + " ".repeat(2000)) }
        // Installer.install is expected to throw InstallError. The cast fails the test if it
        // returns normally or throws something else.
        fun error(f: File) = runCatching { Installer.install(ctx, f, 1, "t") }.exceptionOrNull() as Installer.InstallError
        for (f in listOf(small, File(ctx.cacheDir, "none.apk"))) assertEquals("الملف اللي اتحمّل فاضي أو ناقص", error(f).message)
        assertEquals("الرابط ده نزّل صفحة مش ملف APK، جرّب رابط تحميل تاني", error(page).message)
    }

    @Test fun compatCheckAbisAndIncompatibleText() {
        // With no minimum SDK and no native libraries there is nothing to object to, even on API
        // 24.
        assertNull(Compat.check(null, emptySet(), 24, listOf("x86")))
        // ABI matching ignores case: ARM64-V8A matches the device's arm64-v8a.
        assertNull(Compat.check(26, setOf("ARM64-V8A"), 26, listOf("arm64-v8a")))
        // A required SDK of 27 on a device at 26 gives OlderSdk, which carries both numbers.
        val older = Compat.check(27, emptySet(), 26, listOf("x86")) as Compat.Problem.OlderSdk
        assertEquals(27 to 26, older.required to older.device)
        // Native code only for x86 on an arm64-v8a device gives NoMatchingAbi.
        assertTrue(Compat.check(null, setOf("x86"), 35, listOf("arm64-v8a")) is Compat.Problem.NoMatchingAbi)

        // Only entries of the form lib/ABI/file count. lib/x.so has no ABI folder, lib//x.so has
        // an empty one, and the assets path is not at the archive root. Duplicates collapse, and
        // the order in which ABIs are first seen is kept.
        assertEquals(listOf("arm64-v8a", "x86"), Compat.abisFromEntries(listOf("lib/arm64-v8a/a.so",
            "lib/x.so", "lib//x.so", "lib/x86/b.so", "lib/arm64-v8a/c.so", "assets/lib/x86_64/d.so")).toList())

        // The status message holds both failure codes. The ABI explanation is expected and the
        // other checked sentence is not. The device line turns API 35 into Android 15 and names
        // the ABI, and a section with the system's reply follows.
        val both = Compat.describeIncompatible("INSTALL_FAILED_NO_MATCHING_ABIS NEWER_SDK", 35, listOf("x86_64"))
        assertTrue(both.contains("المعالج بتاع موبايلك مش مدعوم") && !both.contains("مش مصمم"))
        assertTrue(both.contains("أندرويد 15 (API 35)، معالج x86_64") && both.contains("رد النظام"))
        // With no status message, the generic refusal text appears, with a line about versions
        // older than 7 for API 23. There is no system-reply section because no reply was given.
        val none = Compat.describeIncompatible(null, 23, emptyList())
        assertTrue(none.contains("النظام رفض الملف") && none.contains("أقدم من 7") && !none.contains("رد النظام"))
    }

    @Test fun splitsPerAbiAndObbPaths() {
        val names = listOf("base.apk", "config.arm64_v8a.apk", "config.armeabi_v7a.apk",
            "split_config.armeabi.apk", "config.x86_64.apk", "config.x86.apk", "config.ar.apk")
        // For x86, config.x86 is chosen but not config.x86_64. In every case here base.apk and the
        // language split config.ar stay.
        assertEquals(listOf("base.apk", "config.x86.apk", "config.ar.apk"), Installer.pickSplits(names, listOf("x86")))
        // When the first ABI has no split, the device's next ABI picks armeabi_v7a.
        assertEquals(listOf("base.apk", "config.armeabi_v7a.apk", "config.ar.apk"),
            Installer.pickSplits(names.minus("config.arm64_v8a.apk"), listOf("arm64-v8a", "armeabi-v7a")))
        // The split_config. prefix is also recognised, and armeabi does not match armeabi_v7a.
        assertEquals(listOf("base.apk", "split_config.armeabi.apk", "config.ar.apk"), Installer.pickSplits(names, listOf("armeabi")))
        // An ABI with no matching split keeps only base.apk and the splits that are not tied to an
        // ABI.
        assertEquals(listOf("base.apk", "config.ar.apk"), Installer.pickSplits(names, listOf("mips")))

        // Under Android/obb/ the package folder is kept. Anywhere else only the file name is kept.
        assertEquals("com.x/main.1.com.x.obb", Installer.obbRelativePath("Android/obb/com.x/main.1.com.x.obb"))
        assertEquals("main.1.com.x.obb", Installer.obbRelativePath("data/main.1.com.x.obb"))
        // Rejected paths: an empty name, a .. segment, an empty segment, a backslash, and a name
        // 201 characters long.
        for (bad in listOf("Android/obb/", "Android/obb/../x.obb", "Android/obb/a//b.obb", "Android/obb/a\\b.obb", "x/" + "a".repeat(201)))
            assertNull(bad, Installer.obbRelativePath(bad))
        // The package is what follows main or patch and the numeric version, with .obb removed. A
        // version that is not a number gives null.
        assertEquals("com.qamar.desert", Installer.obbPackage("main.10600.com.qamar.desert.obb"))
        assertEquals("com.x", Installer.obbPackage("patch.2.com.x.obb"))
        assertNull(Installer.obbPackage("main.v2.com.x.obb"))
    }

    @Test fun xapkStagesObbAndSuccessNotifiesIt() {
        val (game, url, bytes) = Dev.stubFile(201)
        Downloads.enqueue(ctx, url, game.id, game.title, game.pkg, game.icon)
        val file = File(ctx.cacheDir, "game.xapk").apply { writeBytes(bytes) }
        // Installs directly from a copy in the cache, while the enqueued task exists so the
        // receiver has a task to update.
        Installer.install(ctx, file, game.id, game.title)
        // The XAPK's OBB is staged under the Downloads directory in obb_ followed by the app id,
        // then the package folder.
        val obb = Installer.pendingObb[game.id]!!.single()
        assertEquals(Installer.StagedObb(File(Downloads.dir(ctx), "obb_201/com.qamar.desert/main.10600.com.qamar.desert.obb"),
            "main.10600.com.qamar.desert.obb", "com.qamar.desert"), obb)

        Dev.answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals(Downloads.State.DONE, Dev.task(game.id)!!.state)
        // Reads the OBB notice from the notification id that the test computes from the app id.
        // The full text has to be read to see both paths.
        val notice = Dev.note(900_000 + game.id * 20, big = true)!!
        assertTrue(notice.contains(obb.file.absolutePath) && notice.contains("Android/obb/com.qamar.desert/${obb.fileName}"))
        // Once the OBB is reported, its pending entry is removed.
        assertNull(Installer.pendingObb[game.id])
    }

    private fun receive(status: Int?, appId: Int = 9, extra: Intent.() -> Unit = {}) {
        // Creates a task only when none exists, so repeated calls for the same id reuse the
        // existing one.
        if (Dev.task(appId) == null) Downloads.enqueue(ctx, "${StubSite.start()}files/x.apk", appId, "t$appId", "p", "")
        InstallReceiver().onReceive(ctx, Intent(ctx, InstallReceiver::class.java)
            .putExtra(InstallReceiver.EXTRA_APP_ID, appId).putExtra(InstallReceiver.EXTRA_TITLE, "t$appId")
            .apply { if (status != null) putExtra(PackageInstaller.EXTRA_STATUS, status) }.apply(extra))
    }

    @Test fun userActionInForegroundAndBackground() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Marks the process as started so the receiver sees the app in the foreground. The finally
        // block stops it again, so the next call sees the app in the background.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        try {
            receive(PackageInstaller.STATUS_PENDING_USER_ACTION, 11) { putExtra(Intent.EXTRA_INTENT, confirm) }
        } finally { process.handleLifecycleEvent(Lifecycle.Event.ON_STOP) }
        // In the foreground, the confirm intent is started with FLAG_ACTIVITY_NEW_TASK and no
        // notification is posted.
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(Dev.note(11))

        // In the background, nothing is started and a tap-to-install notification is posted
        // instead.
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, 12) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertNull(shadowOf(ctx).nextStartedActivity)
        assertEquals("التحميل خلص — اضغط للتثبيت", Dev.note(12))
    }

    @Test fun eachFailureStatusMessageAndAbortWithoutNotification() {
        // The incompatible-install message names the device's first supported ABI.
        val abi = Build.SUPPORTED_ABIS.first()
        receive(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, 21) {
            putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_OLDER_SDK")
        }
        val incompatible = Dev.task(21)!!.message
        assertTrue(incompatible.contains("إصدار أندرويد عندك أقدم") && incompatible.contains("معالج $abi."))
        // The notification shows only the first line of the task's longer message.
        assertEquals(incompatible.lineSequence().first(), Dev.note(21))
        val cases = mapOf(
            PackageInstaller.STATUS_FAILURE_INVALID to "ملف التثبيت بايظ أو ناقص",
            PackageInstaller.STATUS_FAILURE_BLOCKED to "التثبيت اتمنع من إعدادات الموبايل",
            PackageInstaller.STATUS_FAILURE_CONFLICT to
                "النسخة المتثبتة على موبايلك موقّعة بتوقيع مختلف — امسحها الأول وبعدين ثبّت",
            PackageInstaller.STATUS_FAILURE_STORAGE to "المساحة مش كفاية",
            PackageInstaller.STATUS_FAILURE to "فشل التثبيت",
            null to "فشل التثبيت")
        // Uses ids 22 to 27. Each status sets a FAILED task whose message matches its
        // notification. A missing status falls back to the generic failure text.
        cases.entries.forEachIndexed { i, (status, text) ->
            receive(status, 22 + i)
            assertEquals(Downloads.State.FAILED, Dev.task(22 + i)!!.state)
            assertEquals(text, Dev.task(22 + i)!!.message)
            assertEquals(text, Dev.note(22 + i))
        }
        // For a generic failure, the system's raw status message is used as the notification text.
        receive(PackageInstaller.STATUS_FAILURE, 30) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_X") }
        assertEquals("INSTALL_FAILED_X", Dev.note(30))

        val staged = File(ctx.cacheDir, "main.1.p.obb").apply { writeText("obb") }
        Installer.pendingObb[31] = listOf(Installer.StagedObb(staged, staged.name, "p"))
        // An aborted install deletes the staged OBB file and clears its pending entry. The task is
        // marked as cancelled, with no notification.
        receive(PackageInstaller.STATUS_FAILURE_ABORTED, 31)
        assertEquals(Downloads.State.FAILED to "اتلغى التثبيت", Dev.task(31)!!.let { it.state to it.message })
        assertNull(Dev.note(31))
        assertFalse(staged.exists())
        assertNull(Installer.pendingObb[31])
    }
}
