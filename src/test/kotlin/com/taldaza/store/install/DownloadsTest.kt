/*
 * Takes one stub-site APK through Downloads, the Robolectric DownloadManager and an install
 * session that is held open, until the app reads as installed. It then checks the history, the
 * file cleanup and the My apps screen. HeldSession keeps each session commit's IntentSender in a
 * shared list. Dev.answer later takes the oldest one and sends it a status, as the system
 * installer would. Dev.complete sets the shadow request's status and sends the completion
 * broadcast. Both helpers then idle the main looper so that receivers run before the test asserts.
 * Dev.setUp and Dev.clear reset the stub site, the tasks, the held commits and the pending OBB map
 * between tests.
 */
package com.taldaza.store.install

import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldaza.store.MainActivity
import com.taldaza.store.data.Api
import com.taldaza.store.data.Prefs
import com.taldaza.store.stub.StubSite
import com.taldaza.store.util.Hash
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric's session commit answers at once with an intent that carries no status; this one
 * keeps the status receiver so the test answers the session as the system would.
 */
@Implements(PackageInstaller.Session::class)
class HeldSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Keeps the status receiver and does not reply, so the test decides when the install ends and
     * with what result.
     */
    @Implementation
    public override fun commit(statusReceiver: IntentSender) { committed += statusReceiver }

    /**
     * A thread-safe list, because the test thread polls it while install code adds to it.
     */
    companion object { val committed = CopyOnWriteArrayList<IntentSender>() }
}

/** Test helpers shared by the install tests. */
internal object Dev {
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    val dm get() = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Checks cond every 10 ms and fails with the given label after 10 seconds. It is used for work
     * that finishes on other threads.
     */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(10) }
    }

    /**
     * Returns null when no task exists for the app.
     */
    fun task(appId: Int) = Downloads.tasks.value.firstOrNull { it.appId == appId }

    /** Text of the install notification [id] (Notify adds 10_000), whole when [big]. */
    fun note(id: Int, big: Boolean = false): String? =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(10_000 + id)?.extras
            ?.getCharSequence(if (big) Notification.EXTRA_BIG_TEXT else Notification.EXTRA_TEXT)?.toString()

    /** An app of the stub site and the bytes of its first download link. */
    fun stubFile(appId: Int): Triple<com.taldaza.store.data.AppDetail, String, ByteArray> {
        // Fetches the app through the API, then reads the bytes of its first link directly. The
        // test can then write them where DownloadManager would have put its file.
        val app = runBlocking { Api.app(appId) }
        val url = app.downloads.first().url
        return Triple(app, url, URL(url).readBytes())
    }

    /** Answers the next committed install session with [status]. */
    fun answer(status: Int) {
        waitFor("session commit") { HeldSession.committed.isNotEmpty() }
        // Removes and fires the oldest held receiver with only EXTRA_STATUS set. Idling the looper
        // afterwards delivers the resulting result to the app.
        HeldSession.committed.removeAt(0).sendIntent(ctx, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Marks download [id] finished with [status] and broadcasts it as DownloadManager does. */
    fun complete(id: Long, status: Int) {
        // Sets the status on the shadow request, so the app's query for this download id sees the
        // finished state.
        shadowOf(shadowOf(dm).getRequest(id)).status = status
        ctx.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .setPackage(ctx.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun setUp() {
        // Starts the stub site, resets it and drops whatever an earlier test left behind.
        StubSite.start(); StubSite.reset(); clear()
        // Robolectric's DownloadManager numbers from 0, the system's from 1 (0 marks a night task).
        dm.remove(dm.enqueue(DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/"))))
    }

    fun clear() {
        // Dismisses every task and empties the held commits and the staged OBB map, so no state
        // carries over to the next test.
        Downloads.tasks.value.forEach { Downloads.dismiss(it.appId) }
        HeldSession.committed.clear()
        Installer.pendingObb.clear()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldSession::class])
class DownloadsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = Dev.ctx

    @Before fun setUp() = Dev.setUp()
    @After fun tearDown() = Dev.clear()

    @Test fun downloadFromStubEndsInstalledWithHashInHistory() {
        // With autoClean on, the downloaded file should be deleted after the install, which the
        // test checks further down.
        with(Prefs) { ctx.autoClean = true }
        val (app, url, bytes) = Dev.stubFile(105)
        Downloads.enqueue(ctx, url, app.id, app.title, app.pkg, app.icon)
        val id = Dev.task(app.id)!!.also { assertEquals(Downloads.State.RUNNING, it.state) }.dlId
        // The id must be positive, because setUp has already used up id 0.
        assertTrue(id > 0)
        // The system's download: the stub's file lands at the request's destination.
        val file = File(shadowOf(shadowOf(Dev.dm).getRequest(id)).destination.path!!)
        assertEquals(Downloads.dir(ctx), file.parentFile)
        file.writeBytes(bytes)
        // The hash is taken now, because autoClean deletes the file later in the test.
        val sha = Hash.sha256(file)

        Dev.complete(id, DownloadManager.STATUS_SUCCESSFUL)
        // The completion broadcast hands the file to the installer. Its session commit stays held
        // until this success answer arrives.
        Dev.answer(PackageInstaller.STATUS_SUCCESS)

        assertEquals(Downloads.State.DONE, Dev.task(app.id)!!.state)
        assertEquals("اتثبت بنجاح ✓", Dev.note(app.id))
        // The hash reaches the history after the install result, on another thread, so the test
        // polls for it.
        Dev.waitFor("history sha256") { Prefs.history.value.firstOrNull { it.appId == app.id }?.sha256 == sha }
        val h = Prefs.history.value.first { it.appId == app.id }
        assertTrue(h.installed); assertEquals(url, h.sourceUrl); assertEquals(app.pkg, h.pkg)
        Dev.waitFor("auto clean") { !file.exists() }
        // Once the file is cleaned up, no metadata is left for this download id.
        assertNull(Downloads.meta(ctx, id))

        // What the user sees in My apps: the finished task and the file's fingerprint.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits until the clickable My apps tab exists before tapping it.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("تطبيقاتي") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("تطبيقاتي") and hasClickAction()).performClick()
            compose.onNodeWithText("لأ").performClick()
            compose.onNodeWithText("اتثبت ✓").assertExists()
            // Retries the scroll until the list holds a node with the hash text, because that text
            // may appear late.
            compose.waitUntil(10_000) {
                runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(sha)) }.isSuccess
            }
        }
    }
}
