/*
 * Builds the item renderer for a lazy list of categories: each index looks up its Category and
 * draws one full-width clickable row with the name and count, then a divider. The click handler
 * comes from NavigateToCategoryList, given the NavController and the tapped category.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.taldaza.store.data.Category

/**
 * Returns a lambda for rows taken by list index; an index outside items throws.
 */
@Composable
internal fun CategoryRow(items: List<Category>, nav: NavController): @Composable (LazyItemScope, Int) -> Unit =
    @Composable { _: LazyItemScope, i: Int ->
        val c = items[i]
        // clickable comes before padding, so the whole padded area responds to taps, not just the
        // text.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = NavigateToCategoryList(nav, c))
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name all leftover width, pushing the count to the row's end.
            Text(c.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(
                c.count.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Drawn outside the Row, so every item, including the last, ends with its own separator.
        HorizontalDivider()
    }
