/*
 * Draws three text buttons in a flow row for the shared search filters: a compatibility toggle, a
 * size limit in MB, and a sort order. Each click lambda is remembered once and reads its state
 * only when clicked, so it acts on the current value without being rebuilt. The labels read the
 * same states, so a click also recomposes the text its button shows.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FlowRowScope.SearchFilterChips(
    compatible: MutableState<Boolean>,
    maxMb: MutableState<Int?>,
    order: MutableState<String>,
) {
    val compatibleClick = remember { { compatible.value = !compatible.value } }
    TextButton(onClick = compatibleClick) {
        with(CompatibleLabel(compatible)) { invoke() }
    }
    // Cycles the size limit: none -> 100 MB -> 500 MB -> none.
    val maxMbClick = remember {
        {
            // Any value other than null or 100, such as 500, resets to no limit.
            maxMb.value = when (maxMb.value) {
                null -> 100
                100 -> 500
                else -> null
            }
        }
    }
    TextButton(onClick = maxMbClick) {
        with(MaxSizeLabel(maxMb)) { invoke() }
    }
    // Cycles the sort order: latest -> updated -> popular -> latest.
    val orderClick = remember {
        {
            // An unrecognised order value resets to latest.
            order.value = when (order.value) {
                "latest" -> "updated"
                "updated" -> "popular"
                else -> "latest"
            }
        }
    }
    TextButton(onClick = orderClick) {
        // The label matches the same keys and falls back to the latest label for any other value.
        Text(
            when (order.value) {
                "updated" -> "آخر تعديل"
                "popular" -> "الأكثر مشاهدة"
                else -> "الأحدث"
            },
        )
    }
}
