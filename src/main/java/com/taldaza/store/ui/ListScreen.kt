package com.taldaza.store.ui

import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/** A category's (or the whole catalog's, for cat 0) apps in [order], page by page. */
@Composable
fun ListScreen(nav: NavController, order: String, cat: Int, title: String) {
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { BackIcon(nav) }) },
        contentWindowInsets = NoInsets,
    ) { pad ->
        PagedList(key = "$order/$cat", fetch = { page -> listScreenPage(order, cat, page) }, onOpen = NavigateToApp(nav), contentPadding = pad)
    }
}
