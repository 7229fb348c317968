/*
 * Runs UpdateWorker and NightDownloadWorker by calling doWork directly with hand-built
 * WorkerParameters, with no WorkManager scheduling. It then checks results, notifications and
 * Downloads state against the stub site. The update test seeds installed packages, history and a
 * wishlist, then repeats the check to see that a notification comes only when the set of updates
 * changes, and only for wishlisted apps until that setting is turned off. The night tests shift
 * the default time zone so that now reads as a chosen local time, then query the window helpers
 * and run the worker inside and outside the window.
 */
package com.taldaza.store.work

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.taldaza.store.data.AppItem
import com.taldaza.store.data.Prefs
import com.taldaza.store.install.Downloads
import com.taldaza.store.stub.StubSite
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The two workers run directly, as WorkManager would run them, against the stub site. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use wraps the current notification manager in a fresh shadow.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() { StubSite.start(); StubSite.reset() }

    private fun params(data: Data = Data.EMPTY): WorkerParameters {
        // Runs every task on the calling thread, so work finishes inside the runBlocking call.
        val direct = Executor { it.run() }
        return WorkerParameters(UUID.randomUUID(), data, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, Dispatchers.Unconfined, WorkManagerTaskExecutor(direct), object : WorkerFactory() {
                // The factory returns null because the tests build their workers themselves.
                override fun createWorker(c: Context, n: String, p: WorkerParameters): ListenableWorker? = null },
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
    }

    private fun install(pkg: String, version: String) = shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; versionName = version; applicationInfo = ApplicationInfo().apply { packageName = pkg } })

    /**
     * doWork suspends, so runBlocking waits for its Result.
     */
    private fun runUpdateCheck(): Result = runBlocking { UpdateWorker(ctx, params()).doWork() }

    /**
     * A missing extra turns into the text "null", which then fails the compare.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun updateWorkerNotifiesOncePerSetAndOnlyForWishlistedWhenSet() {
        install("com.nakhla.notes", "3.0.0")      // site: 3.2.1, in the history
        install("com.nakhla.scanner", "2.0.0")    // site: 2.8.0, wishlisted
        install("com.nakhla.alarm", "1.4.2")      // site: 1.4.2, up to date
        // The at values only set an order between the two history entries.
        Prefs.recordHistory(ctx, Prefs.HistoryEntry(101, "مفكرة النخلة", "com.nakhla.notes", "", at = 1))
        Prefs.recordHistory(ctx, Prefs.HistoryEntry(103, "منبه الفجر", "com.nakhla.alarm", "", at = 2))
        Prefs.toggleWishlist(ctx, AppItem(102, "ماسح المستندات", "com.nakhla.scanner"))

        // Wishlist-only is the default: only the scanner is announced, and a tap opens My apps.
        assertEquals(Result.success(), runUpdateCheck())
        // single requires exactly one posted notification.
        val first = nm.allNotifications.single()
        assertEquals("1 تحديث متاح", first.title())
        assertEquals("ماسح المستندات", first.text())
        // The tap target is read from the PendingIntent's saved intent, which must carry the
        // myapps tab extra.
        assertEquals("myapps", shadowOf(first.contentIntent).savedIntent.getStringExtra("tab"))

        // The same set again: nothing new.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        assertEquals(Result.success(), runUpdateCheck())
        assertTrue(nm.allNotifications.isEmpty())

        // All apps: a new set, a new notification.
        with(Prefs) { ctx.notifWishlistOnly = false }
        assertEquals(Result.success(), runUpdateCheck())
        val all = nm.allNotifications.single()
        assertEquals("2 تحديث متاح", all.title())
        assertTrue(all.text().contains("مفكرة النخلة") && all.text().contains("ماسح المستندات"))
    }

    @Test
    fun updateWorkerRetriesWhenTheSiteFailsAndSkipsWhenNothingIsTracked() {
        assertEquals(Result.success(), runUpdateCheck())   // no history, no wishlist: no call at all

        install("com.nakhla.notes", "3.0.0")
        Prefs.toggleWishlist(ctx, AppItem(101, "مفكرة النخلة", "com.nakhla.notes"))
        // Saved and restored in finally, so later runs reach the stub again.
        val site = System.getProperty("store.site")
        System.setProperty("store.site", "http://127.0.0.1:1/")   // nothing listens there
        try {
            // An unreachable site yields retry, not failure.
            assertEquals(Result.retry(), runUpdateCheck())
        } finally {
            System.setProperty("store.site", site)
        }
        // The failed run posted nothing; once the stub is back, the next run announces the one
        // update.
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals(Result.success(), runUpdateCheck())
        assertEquals(1, nm.allNotifications.size)
    }

    /** Runs [block] with the default time zone chosen so that the local time is now hour:minute. */
    private fun <T> atLocal(hour: Int, minute: Int, block: () -> T): T {
        val saved = TimeZone.getDefault()
        val day = 86_400_000L
        // The offset is the target time of day minus the current UTC time of day, taken modulo a
        // day. For example, for 03:30 while it is 23:00 UTC: 3.5 h - 23 h = -19.5 h, which is 4.5
        // h after floorMod.
        var offset = Math.floorMod(hour * 3_600_000L + minute * 60_000L - System.currentTimeMillis() % day, day)
        // Shifted into the range (-12 h, +12 h]: for example, 18 h becomes -6 h.
        if (offset > day / 2) offset -= day
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
        // The saved zone is restored even if the block throws.
        try { return block() } finally { TimeZone.setDefault(saved) }
    }

    /**
     * The URL defaults to port 1 on loopback; passing null makes the URL input null.
     */
    private fun nightWork(appId: Int, url: String? = "http://127.0.0.1:1/a.apk") = NightDownloadWorker(ctx, params(
        Data.Builder().putString(NightDownloadWorker.KEY_URL, url).putInt(NightDownloadWorker.KEY_APP_ID, appId)
            .putString(NightDownloadWorker.KEY_TITLE, "t$appId").putString(NightDownloadWorker.KEY_PKG, "p.$appId").build()))

    @Test
    fun nightWorkerDownloadsInsideItsWindowAndWaitsOutside() {
        val minute = 60_000L
        atLocal(3, 30) {
            assertTrue(NightDownloadWorker.inWindowNow())
            // Rounded to the nearest minute, the next window is 22 h 30 min away from 03:30, which
            // puts its start at 02:00. The 23:00 check below, 3 h away, agrees.
            assertEquals(22 * 60 + 30L, (NightDownloadWorker.millisToNextWindow() + minute / 2) / minute)
            assertEquals(Result.success(), runBlocking { nightWork(901).doWork() })
        }
        // Handed to DownloadManager at once, not deferred again.
        val task = Downloads.tasks.value.single { it.appId == 901 }
        // Inside the window the task goes straight to RUNNING with no waiting message, and
        // DownloadManager gets exactly one request.
        assertEquals("t901" to Downloads.State.RUNNING, task.title to task.state)
        assertEquals("", task.message)
        assertEquals(1, shadowOf(ctx.getSystemService(DownloadManager::class.java)).requestCount)

        atLocal(5, 0) { assertFalse(NightDownloadWorker.inWindowNow()) }
        atLocal(23, 0) {
            assertFalse(NightDownloadWorker.inWindowNow())
            assertEquals(3 * 60L, (NightDownloadWorker.millisToNextWindow() + minute / 2) / minute)
            // Outside the window the worker only schedules itself again: no download starts.
            assertEquals(Result.success(), runBlocking { nightWork(902).doWork() })
            // A null URL gives failure even outside the window, while the same call with a URL
            // succeeds, so the missing URL is caught there too.
            assertEquals(Result.failure(), runBlocking { nightWork(903, url = null).doWork() })
        }
        // Neither outside-window run created a task.
        assertNull(Downloads.tasks.value.firstOrNull { it.appId == 902 || it.appId == 903 })
        // Dismissed here because the shared queue would otherwise keep the task into later tests.
        Downloads.dismiss(901)
    }
}
