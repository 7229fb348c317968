/*
 * Renders the category at the given index as a text button, with its click action and label built
 * from that category and the shared selected-category state.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.taldaza.store.data.Category

@Composable
internal fun LazyItemScope.CategoryItem(
    index: Int,
    items: List<Category>,
    cat: MutableState<Int?>,
) {
    val c = items[index]
    // Keyed on the category, so the click action is rebuilt only when a different category lands
    // at this index.
    val click = remember(c) { SelectCategory(c, cat) }
    TextButton(onClick = click) {
        with(CategoryLabel(c, cat)) { invoke() }
    }
}
