package com.taldaza.store.ui

import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController

/** A developer's apps, page by page, under the developer's name from the first page. */
@Composable
fun DeveloperScreen(nav: NavController, slug: String) {
    val name = remember(slug) { mutableStateOf("") }
    Scaffold(
        topBar = { TopAppBar(title = { Text(name.value) }, navigationIcon = { BackIcon(nav) }) },
        contentWindowInsets = NoInsets,
    ) { pad ->
        PagedList(
            key = slug,
            fetch = { page -> loadDeveloper(slug, page).also { if (page == 1) applyDeveloperName(it, name) } },
            onOpen = NavigateToApp(nav),
            contentPadding = pad,
        )
    }
}
