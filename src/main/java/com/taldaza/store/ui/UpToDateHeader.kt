/*
 * Draws a section title for the installed, up-to-date apps, with the size of the list given at
 * construction in parentheses.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.taldaza.store.data.AppItem

internal class UpToDateHeader(private val upToDate: List<AppItem>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        SectionTitle("متثبتة ومحدّثة (${upToDate.size})")
    }
}
