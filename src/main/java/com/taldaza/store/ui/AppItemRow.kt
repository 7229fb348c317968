/*
 * Renders one list row by index, either through a LazyItemScope extension taking an open callback
 * or through a class holding a NavController; each remembers its click action keyed on its inputs.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.taldaza.store.data.AppItem

@Composable
fun LazyItemScope.AppItemRow(index: Int, items: List<AppItem>, onOpen: (AppItem) -> Unit) {
    // Throws if index is outside items.
    val item = items[index]
    val onClick = remember(onOpen, item) { OpenItemAction(onOpen, item) }
    AppCard(item, onClick)
}

class AppItemRow(private val items: List<AppItem>, private val nav: NavController) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val onOpen = remember(nav, item) { OpenAppAction(nav, item) }
        AppRow(item, onOpen)
    }
}
