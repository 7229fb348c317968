/*
 * Launches MainActivity under Robolectric against StubSite, with a main intent or with a view
 * intent carrying a link, and drives the UI through semantics matchers. The helpers wait for
 * matches with fixed timeouts. They find the home list by its vertical scroll range and tell grid
 * cards from row cards by the lack of a sideways-scrolling ancestor. The last test skips the UI:
 * it calls homeScreenLoadMore directly and checks that a page arriving after a root switch leaves
 * the new pager alone.
 */
package com.taldaza.store

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldaza.store.data.Api
import com.taldaza.store.data.CatalogPaging
import com.taldaza.store.stub.StubSite
import com.taldaza.store.ui.homeScreenLoadMore
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, bottom bar, links and the home screen, run through MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Each test begins from a freshly reset stub.
     */
    @Before fun stub() { StubSite.start(); StubSite.reset() }
    /**
     * The scenario is closed only if the test launched one.
     */
    @After fun close() { if (::scenario.isInitialized) scenario.close(); StubSite.start() }

    private fun launch(data: String? = null) {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // No data gives a plain launcher start; a link gives ACTION_VIEW with that URI.
        val i = Intent(if (data == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW).setClass(ctx, MainActivity::class.java)
        scenario = ActivityScenario.launch(if (data == null) i else i.setData(Uri.parse(data)))
    }

    /**
     * waitUntil throws if nothing matches within 10 seconds.
     */
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitFor(text: String) = waitFor(hasText(text))
    /** The first load has landed: the refresh action is enabled again. */
    private fun loaded() = waitFor(hasContentDescription("تحديث") and isEnabled())
    /**
     * This checks once and does not wait.
     */
    private fun gone(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isEmpty()

    /** The home list itself (section rows scroll sideways). */
    private val homeList get() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    /** An app card in the "all apps" grid, not in a sideways row. */
    private fun inGrid(title: String) =
        hasText(title) and !hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))

    /**
     * Each check swipes once, which can pull in the next page, until the card shows or 20 seconds
     * pass.
     */
    private fun swipeToEndUntil(m: SemanticsMatcher) = compose.waitUntil(20_000) {
        homeList.performTouchInput { swipeUp() }
        !gone(m)
    }

    @Test
    fun startsOnHomeWithStubSectionsAndTabsSwitch() {
        launch()
        loaded()
        // performScrollToNode fails the test if a section title is missing.
        for (title in listOf("✓ تطبيقات", "اختيارات المحررين", "أحدث التطبيقات", "اتحدّثت قريب", "الأكثر مشاهدة")) {
            homeList.performScrollToNode(hasText(title))
        }
        for (tab in listOf("الأقسام", "بحث", "تطبيقاتي", "الرئيسية")) {
            // isSelectable picks the tab rather than a screen title with the same text.
            compose.onNode(hasText(tab) and isSelectable()).performClick()
            waitFor(hasText(tab) and isSelected())
        }
        loaded()
        homeList.performScrollToNode(hasText("اختيارات المحررين"))
    }

    @Test
    fun allAppsPagesAtTheEndAndReloadsForTheOtherRoot() {
        launch()
        loaded()
        // Page 1 of the apps root holds 20 of its 26 apps; the alarm (103) comes on page 2.
        swipeToEndUntil(inGrid("منبه الفجر"))
        // The list scrolls back to the top first, to reach the root chips.
        homeList.performScrollToIndex(0)
        homeList.performScrollToNode(hasText("ألعاب"))
        compose.onNodeWithText("ألعاب").performClick()
        waitFor("✓ ألعاب")
        swipeToEndUntil(inGrid("مغامرة الصحراء"))
        // The apps root's cards must leave the grid, so the games root replaces the list rather
        // than adding to it.
        compose.waitUntil(10_000) { gone(inGrid("منبه الفجر")) && gone(inGrid("مفكرة النخلة")) }
    }

    @Test
    fun failedRefreshShowsBannerAndRetryClearsIt() {
        launch()
        loaded()
        val site = System.getProperty("store.site")
        // The socket takes a free port and closes at once, so connections to that address are
        // refused.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("store.site", "http://127.0.0.1:$closed/")
        // Offline, Api answers from its cache: empty it so the refresh really fails.
        File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "api_cache")
            .listFiles()?.forEach { it.delete() }
        compose.onNodeWithContentDescription("تحديث").performClick()
        // This waits for the refresh to end even though it failed.
        loaded()
        homeList.performScrollToNode(hasText("إعادة المحاولة"))

        // The real address is restored before the retry, so the retry succeeds.
        System.setProperty("store.site", site)
        compose.onNodeWithText("إعادة المحاولة").performClick()
        loaded()
        // The check runs right after loading ends, with no further wait.
        assertTrue(gone(hasText("إعادة المحاولة")))
    }

    @Test
    fun developerLinkOpensDeveloperPageWithoutBottomBar() {
        launch("https://store.example/developer/nakhla-soft")
        waitFor("نخلة سوفت")
        // The bottom bar is judged gone when no "الرئيسية" text remains.
        compose.waitUntil(10_000) { gone(hasText("الرئيسية")) }
    }

    @Test
    fun pageThatLandsAfterARootSwitchLeavesTheNewRootAlone() = runBlocking<Unit> {
        // The apps root's page 2 is in flight when the user switches to games.
        val (inFlight, request) = CatalogPaging.first(1, Api.apps("latest", 1, 1), 1).request()
        val pager = mutableStateOf(inFlight)
        // The load runs in runBlocking's scope, and yield lets it start before the reset.
        val job = launch { homeScreenLoadMore(request!!, pager) }
        yield()
        val games = pager.value.reset(2)
        pager.value = games
        job.join()
        // After the stale answer lands, the pager is still exactly the games reset.
        assertEquals(games, pager.value)
    }
}
