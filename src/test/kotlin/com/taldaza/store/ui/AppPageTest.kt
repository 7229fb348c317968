/*
 * Drives MainActivity's Compose screens against the stub site. Most tests launch it with VIEW
 * intents on article addresses. One test sets its content to the web download screen directly.
 * Together the tests cover app details, the wishlist, choosing a link, rating, comments, reports,
 * resolving articles and a download started from a WebView. setUp resets the stub site and lets
 * the shadow package manager allow install requests. tearDown dismisses any tasks left behind. The
 * helpers wrap the Compose rule: waitFor polls up to 10 seconds for text, waitToast also runs the
 * main looper, and click sends OnClick through semantics.
 */
package com.taldaza.store.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldaza.store.MainActivity
import com.taldaza.store.data.Api
import com.taldaza.store.data.Prefs
import com.taldaza.store.install.Downloads
import com.taldaza.store.stub.StubSite
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app page, the article links that open it and its web download page, against the stub site. */
@RunWith(RobolectricTestRunner::class)
class AppPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        StubSite.start(); StubSite.reset()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun tearDown() { Downloads.tasks.value.forEach { Downloads.dismiss(it.appId) } }

    /** Opened as a link from another app opens it: ACTION_VIEW on the article's address. */
    private fun open(slug: String) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/$slug/")).setClass(ctx, MainActivity::class.java))

    /**
     * True when at least one node in the current tree matches.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(hasText(text, substring = true)) }
    /** The forms' results come back on the main thread: its queue is run while waiting. */
    private fun waitToast(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text
    }
    /**
     * Scrolls the first scrollable container until the matching node is composed.
     */
    private fun scrollTo(m: SemanticsMatcher) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m)
    /**
     * Finds a text field by its label text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /** A click that the bottom bar, drawn over the list's last rows, can't take. */
    private fun click(m: SemanticsMatcher) = compose.onNode(m).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun pageShowsDetailsWishlistAndDownloadsAChosenLink() = open("doc-scanner").use {
        waitFor("ماسح المستندات")
        assertTrue(has(hasText("نخلة سوفت")))
        assertTrue(has(hasText("الحد الأدنى: أندرويد 7.0", substring = true)))
        scrollTo(hasText("الإصدار 2.7.0"))
        compose.onNodeWithContentDescription("ضيف للمفضلة").performClick()
        // The doc-scanner page is app 102, and tapping the heart saves it.
        assertTrue(Prefs.isSaved(102))
        // Three links: the bar's button shows them; the first one downloads.
        compose.onNode(hasText("(48.5 MB)", substring = true)).performClick()
        compose.onNodeWithText("نسخة arm64", substring = true).assertExists()
        compose.onNodeWithText("نسخة شاملة", substring = true).performClick()
        // Choosing a link creates exactly one task, which is RUNNING. Its request points at the
        // 2.8.0 APK file.
        val task = Downloads.tasks.value.single { it.appId == 102 }
        assertEquals(Downloads.State.RUNNING, task.state)
        val dm = shadowOf(ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertTrue(dm.getRequest(task.dlId).let { shadowOf(it).uri.toString() }.endsWith("/files/com.nakhla.scanner-2.8.0.apk"))
    }

    @Test
    fun ratingPostsNewAverageThenRateLimited() {
        open("nakhla-notes").use {
            waitFor("مفكرة النخلة")
            scrollTo(hasContentDescription("تقييم 1 نجوم"))
            waitFor(" (12 تقييم)")
            // Uses the semantics click, because the star may sit under the bottom bar.
            click(hasContentDescription("تقييم 1 نجوم"))
            // (4.5 × 12 + 1) / 13 = 4.23
            waitFor(" (13 تقييم)")
            // The new average is shown as 4.2.
            assertTrue(has(hasText("4.2")))
            assertEquals("شكرًا على التقييم", ShadowToast.getTextOfLatestToast())
            // The rated set now holds app 101, the app on this page.
            assertTrue(101 in Prefs.rated(ctx))
        }
        // A vote for this app already came from this address (the stub sees one address).
        runBlocking { Api.rate(105, 3) }
        open("hara-chat").use {
            waitFor("دردشة الحارة")
            scrollTo(hasContentDescription("تقييم 4 نجوم"))
            click(hasContentDescription("تقييم 4 نجوم"))
            waitToast("التقييم مسموح كل ٢٤ ساعة. جرّب بعدين")
        }
    }

    @Test
    fun commentApprovedListedHeldAnnouncedRefusedExplained() = open("nakhla-notes").use {
        waitFor("مفكرة النخلة")
        scrollTo(hasText("إرسال التعليق"))
        waitFor("سارة")
        assertTrue(!has(hasText("منى"))) // held on the site, not listed
        fun post(name: String, body: String) {
            // The name field is cleared first because it keeps the previous post's name. Entering
            // no text leaves the name blank.
            field("اسمك").performTextClearance(); if (name.isNotEmpty()) field("اسمك").performTextInput(name)
            field("تعليقك").performTextInput(body)
            click(hasText("إرسال التعليق"))
        }
        // A plain comment is approved and then shows up in the list.
        post("هالة", "تطبيق ممتاز للملاحظات")
        waitToast("تعليقك اتنشر ✓")
        waitFor("تطبيق ممتاز للملاحظات")
        // A comment containing a link is held for review and is not listed.
        post("حسن", "شوفوا http://spam.example")
        waitToast("تعليقك وصل للموقع وهيظهر بعد المراجعة")
        assertTrue(!has(hasText("spam.example", substring = true)))
        // A post without a name is refused, with a toast explaining why.
        post("", "من غير اسم")
        waitToast("راجع اسمك واكتب إيميل صحيح. إعداد الموقع ممكن يشترط الإيميل")
    }

    @Test
    fun reportReachesTheSite() = open("nakhla-notes").use {
        waitFor("مفكرة النخلة")
        // The comments just above it load first, so the report row stays in view.
        scrollTo(hasText("إبلاغ عن مشكلة"))
        waitFor("سارة")
        // Scrolls again once the comments are in, because they move the row down.
        scrollTo(hasText("إبلاغ عن مشكلة"))
        click(hasText("إبلاغ عن مشكلة"))
        compose.onNodeWithText("بيانات التطبيق غلط").performClick()
        field("ملاحظة (اختياري)").performTextInput("الحجم مكتوب غلط")
        compose.onNodeWithText("إرسال البلاغ").performClick()
        waitToast("بلاغك وصل لإدارة الموقع")
        // The stub records each report. The single one here carries post 101, its version, the
        // reason code and the note.
        val r = StubSite.reports.single()
        assertEquals(listOf("101", "3.2.1", "wrong_info", "الحجم مكتوب غلط"),
            listOf("post", "version", "reason", "note").map { r[it]!!.jsonPrimitive.content })
    }

    @Test
    fun articleLinkOpensItsAppOrExplainsWithRetry() {
        open("hara-chat").use {
            waitFor("دردشة الحارة")
            // The article screen gave its place to the app: back leaves the app for home.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(10_000) { has(hasText("الرئيسية") and isSelected()) }
        }
        open("no-such-article").use {
            // An unknown slug shows the not-found text and offers a retry.
            waitFor("الصفحة أو الخاصية مش موجودة على الموقع دلوقتي")
            compose.onNodeWithText("إعادة المحاولة").assertExists()
        }
    }

    @Test
    fun webPageDownloadGoesToDownloadsWithItsHeaders() {
        // Fetches app 101 and puts it in AppCache before WebDownloadScreen is given its id.
        val app = runBlocking { Api.app(101) }.also { AppCache.put(it) }
        val page = "${StubSite.base}nakhla-notes/download/"
        val file = "${StubSite.base}files/com.nakhla.notes-3.2.1.apk"
        // Sets a cookie for the file's address, which the download request is expected to send.
        CookieManager.getInstance().setCookie(file, "sid=42")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            sc.onActivity { a -> a.setContent { StoreTheme {
                val nav = rememberNavController()
                NavHost(nav, "web") { composable("web") { WebDownloadScreen(nav, app.id, page) } }
            } } }
            compose.waitForIdle()
            sc.onActivity { a ->
                val web = findWeb(a.window.decorView)!!
                assertEquals(page, shadowOf(web).lastLoadedUrl)
                // Fires the WebView's download listener with the page's user agent, the content
                // disposition, the MIME type and a length of 2048.
                shadowOf(web).downloadListener.onDownloadStart(file, "Page-UA/1.0",
                    "attachment; filename=\"notes.apk\"", "application/vnd.android.package-archive", 2048)
            }
        }
        val task = Downloads.tasks.value.single { it.appId == 101 }
        assertEquals(app.title, task.title)
        val req = shadowOf(shadowOf(ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getRequest(task.dlId))
        val headers = req.requestHeaders.associate { it.first to it.second }
        // The Referer is the download page, and the cookie comes from CookieManager.
        assertEquals(mapOf("User-Agent" to "Page-UA/1.0", "Cookie" to "sid=42", "Referer" to page), headers)
        assertEquals("application/vnd.android.package-archive", req.mimeType)
        // The destination file name comes from the content disposition.
        assertTrue(req.destination.toString().endsWith("/notes.apk"))
    }

    /**
     * Walks the view tree depth-first and returns the first WebView it finds, or null if there is
     * none.
     */
    private fun findWeb(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }
}
