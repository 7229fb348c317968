/*
 * Renders a bold, padded heading as a lazy list item, picking its text from the category in
 * home.categories whose id equals root.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldaza.store.data.Home

/** Heading that reads "all games" when the root category is games, otherwise "all apps". */
internal class CategoryTitle(
    private val home: Home,
    private val root: Int?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null root, or an id missing from home.categories, leaves this null, which selects the
        // apps heading.
        val category = home.categories.firstOrNull { it.id == root }
        // Only the exact slug "games" picks the games text.
        val title = if (category?.slug == "games") "كل الألعاب" else "كل التطبيقات"
        Text(
            title,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        )
    }
}
