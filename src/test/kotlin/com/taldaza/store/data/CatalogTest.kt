package com.taldaza.store.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The home list's rules beneath the screen: paging of "all apps" and the apps/games roots. */
class CatalogTest {
    private fun app(id: Int, cat: Int? = null) = AppItem(id = id, category = cat?.let { Category(id = it) })
    private fun page(n: Int, pages: Int, vararg ids: Int) = AppPage(page = n, pages = pages, items = ids.map { app(it) })

    @Test
    fun pagingClaimsOnePageAtATimeAndDropsStaleOrWrongAnswers() {
        val (loading, req) = CatalogPaging.first(1, page(1, 3, 1, 2), 4).request()
        assertEquals(PageRequest(root = 1, page = 2, generation = 4), req)
        // One request in flight: a second claim is the same state and no request.
        val (again, none) = loading.request()
        assertSame(loading, again)
        assertNull(none)

        // A page other than the one asked is a failure: nothing applied, the page not advanced.
        val wrong = loading.accept(req!!, page(3, 3, 9))
        assertEquals(listOf(1, 2), wrong.items.map { it.id })
        assertTrue(wrong.failed && !wrong.loading && wrong.page == 1)
        // The retry asks for the same page again and clears the failure.
        val (retrying, retry) = wrong.request()
        assertEquals(req, retry)
        assertFalse(retrying.failed)
        // Overlapping items keep their first place; a repeated answer no longer matches.
        val ok = retrying.accept(retry!!, page(2, 3, 2, 3))
        assertEquals(listOf(1, 2, 3), ok.items.map { it.id })
        assertSame(ok, ok.accept(retry, page(2, 3, 4)))
        assertSame(ok, ok.reject(retry))

        // Reset: another root, a new generation; the old root's answer is stale when it lands.
        val (inFlight, old) = ok.request()
        val reset = inFlight.reset(2)
        assertEquals(CatalogPaging(root = 2, generation = 5), reset)
        assertTrue(reset.hasMore)
        assertSame(reset, reset.accept(old!!, page(3, 3, 7)))
        assertSame(reset, reset.reject(old))
        val (_, fresh) = reset.request()
        assertEquals(PageRequest(root = 2, page = 1, generation = 5), fresh)

        // The last page claimed, nothing is left; a null root never has more.
        assertNull(CatalogPaging.first(1, page(3, 3), 0).request().second)
        assertNull(CatalogPaging.first(null, null, 0).request().second)
    }

    private val cats = listOf(
        Category(id = 1, slug = "apps"), Category(id = 2, slug = "games"), Category(id = 3, slug = "themes"),
        Category(id = 10, parent = 1), Category(id = 11, parent = 10), Category(id = 20, parent = 2),
        Category(id = 30, parent = 3), Category(id = 40, parent = 41), Category(id = 41, parent = 40),
        Category(id = 50, parent = 99),
    )

    @Test
    fun rootWalksUpToAppsOrGamesAndEndsOnLoops() {
        assertEquals(1, Catalog.root(11, cats))
        assertEquals(1, Catalog.root(1, cats))
        assertEquals(2, Catalog.root(20, cats))
        // Outside the two roots, an unknown parent, no id, or a loop in the chain: no root.
        assertNull(Catalog.root(30, cats))
        assertNull(Catalog.root(50, cats))
        assertNull(Catalog.root(null, cats))
        assertNull(Catalog.root(40, cats))
        assertEquals(listOf(1, 3), Catalog.filter(listOf(app(1, 11), app(2, 20), app(1, 10), app(3, 1), app(4, 40)), 1, cats).map { it.id })
    }

    @Test
    fun suggestionsTakeTurnsBetweenRootsUnseenFirst() {
        val items = listOf(app(1, 10), app(2, 11), app(3, 1), app(4, 10), app(5, 20), app(6, 30))
        val out = Catalog.suggestions(items, cats, previous = setOf(1), limit = 5)
        // apps, games, then apps while games is dry; the app shown last time comes last.
        assertEquals(listOf(1, 2, 1, 1, 1), out.map { Catalog.root(it.category?.id, cats) })
        assertEquals(5, out[1].id)
        assertEquals(1, out.last().id)
        assertEquals(setOf(2, 3, 4), setOf(out[0].id, out[2].id, out[3].id))
        // Fewer when the pools run dry; the limit is never passed.
        assertEquals(5, Catalog.suggestions(items, cats, emptySet()).size)
        assertEquals(3, Catalog.suggestions(items, cats, emptySet(), limit = 3).size)
    }
}
