/*
 * Lays out one equal-width text button for each top-level "apps" or "games" category. Tapping a
 * button writes its slug into the shared selected-slug state, which CategoryChipLabel reads to
 * mark the current choice.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.taldaza.store.data.Category

@Composable
internal fun CategoryListItem(s: Load<List<Category>>, selectedSlug: MutableState<String>) {
    // The cast requires the state to be Load.Ok. Roots need parent 0 and one of the two slugs, so
    // any other category yields no button.
    val roots = (s as Load.Ok).value.filter { it.parent == 0 && it.slug in setOf("apps", "games") }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        roots.forEach { root ->
            TextButton(onClick = { selectedSlug.value = root.slug }, modifier = Modifier.weight(1f)) {
                CategoryChipLabel(root, selectedSlug)
            }
        }
    }
}
