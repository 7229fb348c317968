/*
 * Builds a category chip's text, prefixing a check mark when the category's slug equals the
 * selected slug.
 */
package com.taldaza.store.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taldaza.store.data.Category

@Composable
internal fun CategoryChipLabel(root: Category, selectedSlug: MutableState<String>) {
    val lbl = if (root.slug == selectedSlug.value) "✓ " else ""
    Text(lbl + root.name)
}
