/*
 * Rebuilds Home state from the network: home sections, categories, first-page latest apps per
 * root, suggestions, selected root, its first catalog page and collections. Every fetch that can
 * fail the refresh runs before the first state write.
 */
package com.taldaza.store.ui

import androidx.compose.runtime.MutableState
import com.taldaza.store.data.Api
import com.taldaza.store.data.AppItem
import com.taldaza.store.data.Catalog
import com.taldaza.store.data.CatalogPaging
import com.taldaza.store.data.Home
import com.taldaza.store.data.StoreCollection

// Background refresh of the already-rendered Home. A failure only sets
// refreshFailed and leaves the current page in place.
internal suspend fun homeScreenRefresh(
    suggestions: MutableState<List<AppItem>>,
    selected: MutableState<Int?>,
    home: MutableState<Home?>,
    pager: MutableState<CatalogPaging>,
    collections: MutableState<List<StoreCollection>>,
    refreshFailed: MutableState<Boolean>,
    refreshing: MutableState<Boolean>
) {
    try {
        val fresh = Api.home()
        val categories = Api.categories()
        val roots = categories.filter { it.parent == 0 && it.slug in setOf("apps", "games") }
        val catalogItems = roots.flatMap { Api.apps("latest", 1, it.id).items }
        val merged = catalogItems + fresh.sections.flatMap { it.items }
        val refreshedSuggestions =
            Catalog.suggestions(merged, categories, suggestions.value.map { it.id }.toSet())
        // Keeps the old selection if it is still a root, else picks the apps root; null skips the
        // first-page fetch.
        val current =
            selected.value?.takeIf { id -> roots.any { it.id == id } }
                ?: roots.firstOrNull { it.slug == "apps" }?.id
        val first = current?.let { Api.apps("latest", 1, it) }
        home.value = fresh.copy(categories = categories)
        suggestions.value = refreshedSuggestions
        selected.value = current
        // Resets paging to page one under the next generation, e.g. generation 3 becomes 4.
        pager.value = CatalogPaging.first(current, first, pager.value.generation + 1)
        // A collections failure becomes an empty list and does not set refreshFailed.
        collections.value = runCatching { Api.collections() }.getOrDefault(emptyList())
    } catch (e: Exception) {
        refreshFailed.value = true
    }
    // Cleared after success and failure alike.
    refreshing.value = false
}
