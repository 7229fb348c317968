package com.taldaza.store.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.taldaza.store.R
import com.taldaza.store.data.AppItem
import com.taldaza.store.data.CatalogPaging
import com.taldaza.store.data.Home
import com.taldaza.store.data.StoreCollection
import kotlinx.coroutines.launch

/**
 * The home tab: the site's home sections for the chosen apps/games root, then "all apps" of that
 * root, a page at a time as the list nears its end. The first load is the same fetch as a refresh;
 * until it lands the screen shows a spinner, or the error box when it failed.
 */
@Composable
fun HomeScreen(nav: NavController) {
    val home = remember { mutableStateOf<Home?>(null) }
    val selected = rememberSaveable { mutableStateOf<Int?>(null) }
    val pager = remember { mutableStateOf(CatalogPaging()) }
    val suggestions = remember { mutableStateOf(listOf<AppItem>()) }
    val collections = remember { mutableStateOf(listOf<StoreCollection>()) }
    val refreshFailed = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    fun refresh() {
        refreshFailed.value = false
        refreshing.value = true
        scope.launch { homeScreenRefresh(suggestions, selected, home, pager, collections, refreshFailed, refreshing) }
    }

    // Claims the next page of "all apps"; nothing while a page is in flight or none is left.
    fun loadMore() {
        val (next, request) = pager.value.request()
        pager.value = next
        if (request != null) scope.launch { homeScreenLoadMore(request, pager) }
    }

    LaunchedEffect(Unit) { homeScreenRefresh(suggestions, selected, home, pager, collections, refreshFailed, refreshing) }

    val nearEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    // Keyed on the item count too, so a short page that leaves the end in sight asks for another;
    // after a failure only the footer's retry asks again.
    LaunchedEffect(nearEnd, pager.value.items.size) { if (nearEnd && !pager.value.failed) loadMore() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = { refresh() }, enabled = !refreshing.value) {
                        Icon(Icons.Filled.Refresh, contentDescription = "تحديث")
                    }
                },
            )
        },
    ) { pad ->
        val h = home.value
        val p = pager.value
        when {
            h != null -> HomeContentPadded(
                pad, listState, suggestions.value, nav, refreshFailed.value, { refresh() }, h,
                { id ->
                    // Another root: "all apps" starts over for it.
                    selected.value = id
                    pager.value = pager.value.reset(id)
                    loadMore()
                },
                selected.value, collections.value, p.items, p.loading, p.failed, { loadMore() }, p.hasMore,
            )
            refreshFailed.value -> Box(Modifier.padding(pad)) { ErrorBox { refresh() } }
            else -> Box(Modifier.padding(pad)) { Loading() }
        }
    }
}
