package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.taldaza.store.data.Api
import com.taldaza.store.data.ApiErrors

/** The apps/games choice over the chosen root's categories with their counts; a row opens its list. */
@Composable
fun CategoriesScreen(nav: NavController) {
    val selectedSlug = remember { mutableStateOf("apps") }
    val (s, reload) = rememberLoad { Api.categories() }
    when (s) {
        is Load.Loading -> Loading()
        is Load.Err -> ErrorBox(ApiErrors.message(s.error), onRetry = reload)
        is Load.Ok -> {
            val root = s.value.firstOrNull { it.parent == 0 && it.slug == selectedSlug.value }
            val children = s.value.filter { root != null && it.parent == root.id }
            val row = CategoryRow(children, nav)
            LazyColumn {
                item { CategoryListItem(s, selectedSlug) }
                items(children.size, key = { children[it].id }) { i -> row(this, i) }
            }
        }
    }
}
