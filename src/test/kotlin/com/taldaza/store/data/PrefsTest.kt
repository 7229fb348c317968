/*
 * Exercises the wishlist and download-history stores in Prefs through the Robolectric application
 * context. Each test makes a series of changes and checks the in-memory state flows after each
 * step. It then calls Prefs.init and checks the same lists again, so the result must come from
 * what was written to storage and not only from memory.
 */
package com.taldaza.store.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Prefs' wishlist and download-history rules, read back from storage as a restarted app would. */
@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a history entry whose fields all come from id. For example, id 5 gives title t5,
     * package p.5, version 1.5 and timestamp 5, so a later check can tell entries apart by id
     * alone.
     */
    private fun entry(id: Int, at: Long = id.toLong(), sha: String = "") =
        Prefs.HistoryEntry(id, "t$id", "p.$id", "", version = "1.$id", sha256 = sha, at = at)

    @Test
    fun wishlistTogglesNewestFirstAndPersists() {
        assertTrue(Prefs.toggleWishlist(ctx, AppItem(1, "a", "p.a")))
        assertTrue(Prefs.toggleWishlist(ctx, AppItem(2, "b", "p.b")))
        assertTrue(Prefs.toggleWishlist(ctx, AppItem(3, "c", "p.c")))
        // The newest toggle comes first: apps added as 1, 2, 3 read back as 3, 2, 1.
        assertEquals(listOf(3, 2, 1), Prefs.wishlist.value.map { it.appId })
        // A second toggle removes the app; removeWishlist drops another.
        assertFalse(Prefs.toggleWishlist(ctx, AppItem(2, "b", "p.b")))
        Prefs.removeWishlist(ctx, 1)
        assertFalse(Prefs.isSaved(1))

        // After the reload only app 3 remains, which shows that both removals were written to
        // storage.
        Prefs.init(ctx)
        assertEquals(listOf(3), Prefs.wishlist.value.map { it.appId })
    }

    @Test
    fun historyKeepsOneEntryPerAppNewestFirstAtMostHundred() {
        (1..105).forEach { Prefs.recordHistory(ctx, entry(it)) }
        // After 105 records the list is cut to 100. The five oldest, ids 1 to 5, are dropped, so
        // the last one kept is id 6.
        assertEquals(100, Prefs.history.value.size)
        assertEquals(105, Prefs.history.value.first().appId)
        assertEquals(6, Prefs.history.value.last().appId)

        // Downloading app 50 again moves it to the front, once.
        Prefs.recordHistory(ctx, entry(50, at = 999, sha = "aa"))
        assertEquals(listOf(50, 105), Prefs.history.value.take(2).map { it.appId })
        // Recording app 50 again replaces its old entry instead of adding a second one.
        assertEquals(1, Prefs.history.value.count { it.appId == 50 })

        Prefs.init(ctx)
        assertEquals(100, Prefs.history.value.size)
        // After the reload the list is still 100 long, and the front entry keeps the new timestamp
        // of 999.
        assertEquals(999L, Prefs.history.value.first().at)
    }

    @Test
    fun markInstalledKeepsStoredHashUnlessGivenAndIgnoresUnknownApps() {
        Prefs.recordHistory(ctx, entry(7, sha = "old"))
        Prefs.recordHistory(ctx, entry(8))

        // With no hash or URL given, markInstalled only sets installed and keeps the stored hash.
        // Entry 7 is at index 1 because entry 8 was recorded after it.
        Prefs.markInstalled(ctx, 7)
        assertEquals(Prefs.HistoryEntry(7, "t7", "p.7", "", "1.7", "old", "", true, 7), Prefs.history.value[1])
        Prefs.markInstalled(ctx, 7, sha256 = "new", sourceUrl = "http://127.0.0.1/x.apk")
        assertEquals("new", Prefs.history.value[1].sha256)
        assertEquals("http://127.0.0.1/x.apk", Prefs.history.value[1].sourceUrl)

        val before = Prefs.history.value
        // An app id with no history entry leaves the list unchanged; no entry is created for it.
        Prefs.markInstalled(ctx, 9, sha256 = "zz")
        assertEquals(before, Prefs.history.value)
        assertFalse(Prefs.history.value[0].installed)

        Prefs.init(ctx)
        assertTrue(Prefs.history.value[1].installed)
        assertEquals("new", Prefs.history.value[1].sha256)
    }
}
