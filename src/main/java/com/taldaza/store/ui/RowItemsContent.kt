/*
 * Draws the element at a given index of a mixed item list as a horizontal LazyRow of apps, with
 * the row body built by ShelfRow.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.taldaza.store.data.AppItem

/** Renders one horizontally scrolling row of apps. */
class RowItemsContent(
    private val items: List<Any>,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The element at index must be a List, or this throws ClassCastException.
        val apps = items[index] as List<AppItem>
        val contentPadding = PaddingValues(horizontal = 12.dp)
        val spacing = Arrangement.spacedBy(6.dp)
        // The ShelfRow content is rebuilt only when apps or nav change, not on every
        // recomposition.
        val content = remember(apps, nav) { ShelfRow(apps, nav) }
        LazyRow(
            contentPadding = contentPadding,
            horizontalArrangement = spacing,
            content = content,
        )
    }
}
