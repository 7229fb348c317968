/*
 * Exercises the My apps tab and the settings screen through MainActivity with the stub site,
 * seeding the shadow package manager, Prefs and the Downloads queue before launch. The first test
 * covers the consent prompt, the update, up-to-date, task, wishlist and history sections, removing
 * a wishlisted app, and a recreate. The second test flips two switches on SettingsScreen, checks
 * that Downloads and DownloadManager follow them, then checks that Prefs.init reads both back.
 * Downloads keeps its tasks at object level across tests, so tearDown dismisses every remaining
 * task.
 */
package com.taldaza.store.ui

import android.app.DownloadManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldaza.store.MainActivity
import com.taldaza.store.data.AppItem
import com.taldaza.store.data.Prefs
import com.taldaza.store.install.Downloads
import com.taldaza.store.stub.StubSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** My apps and settings as a user reaches them, against the stub site. */
@RunWith(RobolectricTestRunner::class)
class MyAppsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() { StubSite.start(); StubSite.reset() }

    @After
    fun tearDown() { Downloads.tasks.value.forEach { Downloads.dismiss(it.appId) } }

    /**
     * Registers an installed package with only its name and version name, which the scan compares
     * with the site's version.
     */
    private fun install(pkg: String, version: String) = shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; versionName = version; applicationInfo = ApplicationInfo().apply { packageName = pkg } })

    /**
     * Substring matching lets a header that carries a count, or a row with more text, still match.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /** Scrolls the list until [text] is on screen; fails after 10 s without it. */
    private fun seen(text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the target isn't in the list yet, so runCatching turns
        // each attempt into a poll result.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    /**
     * A one-shot check with no waiting, used to assert absence right after a change.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Starts the app and taps the My apps tab. */
    private fun openMyApps() = ActivityScenario.launch(MainActivity::class.java).also {
        waitFor("تطبيقاتي")
        // Requiring a click action picks the tab rather than other text with the same words.
        compose.onNode(hasText("تطبيقاتي") and hasClickAction()).performClick()
    }

    @Test
    fun myAppsAsksFirstThenListsUpdatesUpToDateTasksAndLibrary() {
        // The outside package is on no list, so it appears in neither the update count nor the
        // up-to-date count.
        install("com.nakhla.notes", "3.0.0")   // the site has 3.2.1
        install("com.nakhla.alarm", "1.4.2")   // the site has 1.4.2
        install("org.example.elsewhere", "1.0") // not on the site
        Prefs.toggleWishlist(ctx, AppItem(104, "حاسبة الجيب", "com.nakhla.calc"))
        Prefs.recordHistory(ctx, Prefs.HistoryEntry(118, "مواقيت اليوم", "com.nakhla.times", "", version = "3.0.0",
            sha256 = "5a5a5a5a", at = 1_700_000_000_000))
        // Points at port 1 on loopback, so the task stays queued and shows as a card.
        Downloads.enqueue(ctx, "http://127.0.0.1:1/album.apk", 120, "ألبوم العيلة", "com.bahr.album", "")

        openMyApps().use { scenario ->
            // Nothing is read before the user agrees.
            waitFor("فحص التطبيقات المتثبتة")
            assertFalse(shown("تحديثات متاحة"))
            compose.onNodeWithText("موافق").performClick()

            // The installed and site versions appear together in the update row.
            seen("3.0.0 ← 3.2.1")
            seen("تحديثات متاحة (1)")
            seen("مفكرة النخلة")
            seen("متثبتة ومحدّثة (1)")
            seen("منبه الفجر")
            seen("ألبوم العيلة")             // the download task
            seen("المفضلة (1)")
            seen("حاسبة الجيب")
            seen("مواقيت اليوم")             // the history card, with its file's hash
            seen("5a5a5a5a")

            // The remove button in the wishlisted app's row.
            compose.onNode(hasClickAction() and hasAnyAncestor(hasText("حاسبة الجيب"))).performClick()
            seen("المفضلة (0)")
            // The removal must reach Prefs, not only the screen.
            assertTrue(Prefs.wishlist.value.isEmpty())
            assertFalse(shown("حاسبة الجيب"))

            // The consent is remembered: a new start scans without asking.
            scenario.recreate()
            seen("3.0.0 ← 3.2.1")
            assertFalse(shown("فحص التطبيقات المتثبتة"))
        }
    }

    @Test
    fun settingsSwitchesAreStoredReadByDownloadsAndKeptAcrossRestart() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { StoreTheme { SettingsScreen(rememberNavController()) } } }
            waitFor("التحميل على الواي فاي بس")
            compose.onNodeWithText("التحميل على الواي فاي بس").performClick()
            compose.waitForIdle()
            // The switch must have been stored, read here through a Prefs extension on Context.
            assertTrue(with(Prefs) { ctx.wifiOnly })

            Downloads.enqueue(ctx, "http://127.0.0.1:1/a.apk", 301, "a", "p.a", "")
            // single fails unless enqueue added exactly one task for id 301.
            val dlId = Downloads.tasks.value.single { it.appId == 301 }.dlId
            val dm = shadowOf(ctx.getSystemService(DownloadManager::class.java))
            // The shadow keeps each request, so this checks the network type actually handed to
            // DownloadManager.
            assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(dm.getRequest(dlId)).allowedNetworkTypes)

            compose.onNode(hasScrollAction()).performScrollToNode(hasText("جدولة التحميلات بالليل"))
            compose.onNodeWithText("جدولة التحميلات بالليل").performClick()
            compose.waitForIdle()
            Downloads.enqueue(ctx, "http://127.0.0.1:1/b.apk", 302, "b", "p.b", "")
            // It waits for the night: DownloadManager got no second request.
            assertTrue(Downloads.tasks.value.single { it.appId == 302 }.message.isNotEmpty())
            // The count is still one, so only the first enqueue reached DownloadManager.
            assertEquals(1, dm.requestCount)
        }
        // A restarted app reads both back.
        Prefs.settingsFlow.value = Prefs.Settings()
        Prefs.init(ctx)
        assertTrue(Prefs.settingsFlow.value.wifiOnly)
        assertTrue(Prefs.settingsFlow.value.nightDownloads)
        // Data saver was never touched, so it keeps its default of false.
        assertFalse(Prefs.settingsFlow.value.dataSaver)
    }
}
