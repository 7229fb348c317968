package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.taldaza.store.data.AppItem

@Composable
fun LazyItemScope.AppItemRow(index: Int, items: List<AppItem>, onOpen: (AppItem) -> Unit) {
    val item = items[index]
    // Remembered per onOpen and item, so recomposition reuses the same handler until either one
    // changes.
    val onClick = remember(onOpen, item) { OpenItemAction(onOpen, item) }
    AppCard(item, onClick)
}
