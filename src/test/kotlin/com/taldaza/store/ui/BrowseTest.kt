/*
 * Drives MainActivity end to end under Robolectric against the stub site, covering category
 * browsing, paged lists, size-filtered search and the developer page. The expected app sets come
 * from the same stub-data.json the site serves, parsed into small App records, so the asserts
 * follow the data rather than fixed title lists. Each test launches the activity itself, with a
 * plain or a VIEW intent, then waits on semantics nodes by text with timeouts. titlesPaging
 * scrolls a lazy list row by row, so every row composes before its titles are collected.
 */
package com.taldaza.store.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldaza.store.MainActivity
import com.taldaza.store.stub.StubSite
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Categories, lists, search and the developer page, run through MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * An empty compose rule launches no activity of its own, which is why each test calls launch
     * before touching the screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set only by launch; close reads it, so every test must launch or teardown throws.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** The stub's apps: title, size in MB, category id, developer slug. */
    private data class App(val title: String, val mb: Double, val cat: Int, val dev: String)
    /**
     * Read from the test classpath; the !! calls make a missing resource or key fail as the test
     * class is built.
     */
    private val apps = Json.parseToJsonElement(javaClass.getResource("/stub-data.json")!!.readText())
        .jsonObject["apps"]!!.jsonArray.map { it.jsonObject }.map { a ->
            fun s(k: String) = a[k]!!.jsonPrimitive
            App(s("title").content, s("size_mb").double, s("category").int, s("developer").content)
        }

    /**
     * reset follows start, so each test begins from the stub's reset state.
     */
    @Before fun stub() { StubSite.start(); StubSite.reset() }
    /**
     * The scenario is closed before the stub is started again.
     */
    @After fun close() { scenario.close(); StubSite.start() }

    private fun launch(data: String? = null) {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // With no data this is a launcher-style MAIN intent; with a link it becomes a VIEW intent
        // carrying that link, the path the developer-page test takes.
        val i = Intent(if (data == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW).setClass(ctx, MainActivity::class.java)
        scenario = ActivityScenario.launch(if (data == null) i else i.setData(Uri.parse(data)))
    }

    /**
     * True when no node matches right now; waitFor polls its negation for up to 10 s.
     */
    private fun gone(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isEmpty()
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(10_000) { !gone(m) }
    private fun waitFor(text: String) = waitFor(hasText(text))
    /**
     * Requiring a selectable node means a tab is clicked, not some other text with the same label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * The screen's scrolling list is the node with a vertical scroll range; onNode fails if there
     * are none or several.
     */
    private val list get() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /**
     * Swipes until [last] (an app of the last page) shows, then walks the list item by item (a
     * header, [count] rows, the footer) and returns the app titles it showed.
     */
    private fun titlesPaging(last: String, count: Int): Set<String> {
        // Each poll swipes only while the last-page title is still absent, so scrolling stops as
        // soon as the next page has loaded it.
        compose.waitUntil(20_000) {
            if (gone(hasText(last))) list.performTouchInput { swipeUp() }
            !gone(hasText(last))
        }
        val seen = HashSet<String>()
        // Positions 0 through count+1 cover the header, count rows and the footer. For example,
        // count 26 visits 28 positions, composing each row once so its texts can be gathered.
        for (i in 0..count + 1) {
            list.performScrollToIndex(i)
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .forEach { n -> n.config[SemanticsProperties.Text].forEach { seen += it.text } }
        }
        // Intersecting with the data's titles drops headers, counts and other labels, leaving only
        // app titles.
        return seen intersect apps.map { it.title }.toSet()
    }

    @Test
    fun categoriesShowEachRootsCategoriesWithCountsAndARowOpensItsList() {
        launch()
        tab("الأقسام")
        // The checkmarked root label shows which root is selected; each following row must hold a
        // category name and its app count.
        waitFor("✓ تطبيقات")
        for ((name, count) in listOf("أدوات" to 12, "تواصل" to 5, "تعليم" to 5, "صور وفيديو" to 4))
            compose.onNode(hasText(name) and hasText("$count")).assertExists()
        // Picking the other root replaces the rows, so a category of the first root must be gone.
        compose.onNodeWithText("ألعاب").performClick()
        waitFor("✓ ألعاب")
        for ((name, count) in listOf("ألغاز" to 3, "سباق" to 2, "مغامرات" to 2))
            compose.onNode(hasText(name) and hasText("$count")).assertExists()
        assertTrue(gone(hasText("أدوات")))

        // The row is matched by both name and count, so the tap lands on the category row. The
        // list that opens replaces the categories screen, whose label then disappears.
        compose.onNode(hasText("سباق") and hasText("2")).performClick()
        waitFor("سباق الجمال")
        compose.onNodeWithText("سباق المستقبل").assertExists()
        compose.onNodeWithText("سباق").assertExists()
        assertTrue(gone(hasText("الأقسام")))
    }

    @Test
    fun listShowsItsCategorysAppsAndLoadsTheNextPageOnScroll() {
        launch()
        waitFor("عرض الكل")
        // Scrolling to the apps section first, then to its section title, makes the title composed
        // before its bounds are read.
        list.performScrollToNode(hasText("✓ تطبيقات"))
        list.performScrollToNode(hasText("أحدث التطبيقات"))
        // The section's own "see all" is the one on its title's line.
        val title = compose.onNodeWithText("أحدث التطبيقات").fetchSemanticsNode().boundsInRoot
        val seeAll = compose.onAllNodesWithText("عرض الكل")
        // Several sections have a see-all with the same text; the right one is the one whose
        // vertical bounds overlap the title's.
        seeAll[seeAll.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < title.bottom && it.boundsInRoot.bottom > title.top }].performClick()
        // The home label vanishing marks that the full list has replaced the home screen.
        compose.waitUntil(10_000) { gone(hasText("الرئيسية")) }
        compose.onNodeWithText("أحدث التطبيقات").assertExists()
        // The apps root holds 26 apps: 20 on page 1, the oldest (the notes app) on page 2.
        val root = apps.filter { it.cat in 11..19 }.map { it.title }.toSet()
        assertEquals(root, titlesPaging("مفكرة النخلة", root.size))
    }

    @Test
    fun searchWithTheSizeFilterListsOnlyTheAppsUnderIt() {
        launch()
        tab("بحث")
        compose.onNodeWithText("كل الأحجام").performClick()
        waitFor("أقل من 100 ميجا")
        // 25 of the 33 apps are at most 100 MB: 20 on page 1, the rest on page 2.
        val small = apps.filter { it.mb <= 100 }.map { it.title }.toSet()
        assertEquals(small, titlesPaging("مفكرة النخلة", small.size))

        // Typing narrows the still-filtered results. One title sharing the typed word must stay
        // absent, whether because of the query or the size filter.
        compose.onNode(hasSetTextAction()).performTextInput("الجيب")
        waitFor("مصباح الجيب")
        compose.onNodeWithText("حاسبة الجيب").assertExists()
        assertTrue(gone(hasText("قاموس الجيب")))
    }

    @Test
    fun developerPageShowsTheNameAndTheirAppsAndARowOpensTheApp() {
        // The developer page is reached through a VIEW deep link, not through navigation.
        launch("https://store.example/developer/sahm-studio")
        waitFor("استوديو سهم")
        val theirs = apps.filter { it.dev == "sahm-studio" }.map { it.title }.toSet()
        assertEquals(theirs, titlesPaging("قاموس الجيب", theirs.size))

        // Back to the top, so the row to tap is composed.
        list.performScrollToIndex(0)
        compose.onNodeWithText("خريطة المشي").performClick()
        // The app page counts as open once another of the developer's titles is gone while the
        // tapped title still shows.
        compose.waitUntil(10_000) { gone(hasText("قارئ الكتب")) && !gone(hasText("خريطة المشي")) }
    }
}
