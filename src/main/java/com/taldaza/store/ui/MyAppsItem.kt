package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.taldaza.store.data.AppItem

class MyAppsItem(
    private val items: List<AppItem>,
    private val nav: NavController
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Remembered per nav and item, so the click lambda stays the same object across
        // recompositions unless either changes.
        val onClick = remember(nav, item) { { nav.navigate("app/${item.slug}") } }
        UpdateRow(item, onClick)
    }
}
