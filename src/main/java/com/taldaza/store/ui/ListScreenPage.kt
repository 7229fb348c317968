/*
 * Loads one page of apps in the given order. A positive cat narrows the request, then
 * Catalog.filter keeps items against the root found for cat; an unresolved root empties the page.
 */
package com.taldaza.store.ui

import com.taldaza.store.data.Api
import com.taldaza.store.data.AppPage
import com.taldaza.store.data.Catalog

internal suspend fun listScreenPage(order: String, cat: Int, page: Int): AppPage {
    val categories = Api.categories()
    val result = Api.apps(order, page, cat.takeIf { it > 0 })
    val root = Catalog.root(cat, categories)
    if (cat <= 0) return result
    val filtered =
        root?.let { selected -> Catalog.filter(result.items, selected, categories) }
            ?: emptyList()
    return result.copy(items = filtered)
}
