/*
 * Function object that fills a lazy row with one `AppCard` per shelf app, each opening that app's
 * route.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.navigation.NavController

import com.taldaza.store.data.AppItem

internal class ShelfRow(private val shelf: List<AppItem>, private val nav: NavController) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Keying by id keeps each card's state with its app, and Compose rejects duplicate keys.
        lazyRow.items(shelf, key = { it.id }) { app ->
            AppCard(app) { nav.navigate(Routes.app(app.id)) }
        }
    }
}
