package com.taldaza.store

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.MutableStateFlow

/** The bottom bar's tabs, by index: route, label, icon. */
private val Tabs = listOf(
    Triple("home", "الرئيسية", Icons.Filled.Home),
    Triple("categories", "الأقسام", Icons.AutoMirrored.Filled.List),
    Triple("search", "بحث", Icons.Filled.Search),
    Triple("myapps", "تطبيقاتي", Icons.Filled.Person),
)

@Composable
fun Root(pendingRoute: MutableStateFlow<String?>) {
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    val current = entry?.destination?.route.orEmpty()
    val active = Tabs.indexOfFirst { it.first == current }
    Scaffold(bottomBar = { RootBottomBarContent(active >= 0, current, active, nav)() }) { pad ->
        // The screens' own Scaffolds take no insets: the system bars' and the bottom bar's room is kept
        // here, top and bottom, and consumed so that no top bar inside pads for it again.
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad).consumeWindowInsets(pad)) {
            composable("home") { HomeRoute(nav)(this, it) }
            composable("categories") { CategoriesRoute(nav)(this, it) }
            composable("search") { SearchRoute(nav)(this, it) }
            composable("myapps") { MyAppsRoute(nav)(this, it) }
            composable("settings") { SettingsRoute(nav)(this, it) }
            composable("app/{id}", listOf(navArgument("id") { type = NavType.IntType })) { AppRoute(nav)(this, it) }
            composable("list/{order}/{cat}/{title}", listOf(navArgument("cat") { type = NavType.IntType })) {
                ListRoute(nav)(this, it)
            }
            composable("dev/{slug}") { DeveloperRoute(nav)(this, it) }
            composable("web/{appId}?url={url}", listOf(
                navArgument("appId") { type = NavType.IntType },
                navArgument("url") { type = NavType.StringType; defaultValue = "" },
            )) { WebDownloadRoute(nav)(this, it) }
            composable("article?url={url}", listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" })) {
                ArticleLinkRoute(nav)(this, it)
            }
        }
        // Each route MainActivity hands over (a tab, a developer page, an article) is opened once;
        // this runs after the NavHost above has set its graph.
        LaunchedEffect(nav) {
            pendingRoute.collect { route ->
                if (route != null) {
                    val tab = Tabs.indexOfFirst { it.first == route }
                    if (tab >= 0) goTab(nav, tab) else nav.navigate(route)
                    pendingRoute.value = null
                }
            }
        }
    }
}

/** The four tabs as a NavigationBar; [active] is the current tab's index, or -1. */
@Composable
fun StoreBottomBar(current: String, active: Int, onTab: (Int) -> Unit) {
    NavigationBar {
        Tabs.forEachIndexed { i, (_, label, icon) ->
            NavigationBarItem(
                selected = i == active,
                onClick = { onTab(i) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}

/** Switches to tab [tab]: one copy of each tab, whose state is saved and restored. */
fun goTab(nav: NavController, tab: Int) {
    nav.navigate(Tabs[tab].first) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
