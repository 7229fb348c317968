/*
 * Builds the home screen's scrolling list inside the Scaffold padding, in a fixed order:
 * suggestions, a refresh-failure banner, the featured apps/games switch, the chosen root's
 * category chips, the collections and home sections, then a four-column "More" grid with a status
 * footer. Every app list passes through homeContentVisible, so choosing a root narrows all the
 * rows at once, and a row left empty by that filter is hidden. FeaturedRow keeps the selected slug
 * as state and turns a change of slug into onSelect, which feeds back in as a new root. The footer
 * only shows the loading, failure and hasMore flags it is given.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.taldaza.store.data.AppItem
import com.taldaza.store.data.Catalog
import com.taldaza.store.data.Home
import com.taldaza.store.data.StoreCollection

// Содержимое главной внутри отступов Scaffold: верхний отступ — модификатором, нижний — contentPadding списка.
@Composable
internal fun HomeContentPadded(
    pad: PaddingValues,
    listState: LazyListState,
    suggestions: List<AppItem>,
    nav: NavController,
    refreshFailed: Boolean,
    onRefresh: () -> Unit,
    home: Home,
    onSelect: (Int) -> Unit,
    root: Int?,
    collections: List<StoreCollection>?,
    allApps: List<AppItem>,
    allLoading: Boolean,
    allFailed: Boolean,
    loadMore: () -> Unit,
    hasMore: Boolean,
) {
    // Putting the bottom inset in contentPadding rather than the modifier lets items scroll under
    // the bottom bar while the last item can still scroll fully into view above it.
    LazyColumn(
        modifier = Modifier.padding(top = pad.calculateTopPadding()),
        state = listState,
        contentPadding = PaddingValues(bottom = pad.calculateBottomPadding()),
    ) {
        // The LazyColumn receiver is passed on as scope, so this plain function can register items
        // without being composable itself.
        lazyColumnContent(
            suggestions, refreshFailed, onRefresh, home, onSelect, root, collections, allApps, nav,
            allLoading, allFailed, hasMore, loadMore, this,
        )
    }
}

/**
 * Collection keys get a "col_" prefix and grid rows an "all_" prefix, which keeps them apart from
 * the raw section keys in the same list.
 */
private fun lazyColumnContent(
    suggestions: List<AppItem>,
    refreshFailed: Boolean,
    onRefresh: () -> Unit,
    home: Home,
    onSelect: (Int) -> Unit,
    root: Int?,
    collections: List<StoreCollection>?,
    allApps: List<AppItem>,
    nav: NavController,
    allLoading: Boolean,
    allFailed: Boolean,
    hasMore: Boolean,
    loadMore: () -> Unit,
    scope: LazyListScope,
) {
    // «Вам может понравиться» — первым, если список не пуст.
    if (suggestions.isNotEmpty()) {
        scope.item {
            // "See all" opens the "latest" list for the chosen root, or for root 0 when none is
            // chosen.
            SectionRow(
                title = "Вам может понравиться",
                items = suggestions,
                onSeeAll = { nav.navigate(Routes.list("latest", root ?: 0, "Вам может понравиться")) },
                onOpen = NavigateToSectionApp(nav),
            )
        }
    }

    // Обновление не удалось — баннер с повторной загрузкой.
    if (refreshFailed) {
        // This item exists only while refreshFailed is true; its action is onRefresh.
        scope.item { with(RefreshButton(onRefresh)) { invoke() } }
    }

    // Featured-баннер.
    scope.item {
        // The switch is always shown, even when no root is chosen.
        FeaturedRow(home = home, onSelect = onSelect, root = root)
    }

    // Категории.
    scope.item { CategoriesRow(home = home, root = root, nav = nav) }

    // Коллекции (если загружены), затем разделы главной; пустые после фильтра по корню скрываются.
    if (collections != null) {
        // With collections still null, no collection rows are added. Visibility is computed once
        // to filter and again inside each row, so only non-empty rows are kept.
        scope.items(
            items = collections.filter { homeContentVisible(root, home, it.items).isNotEmpty() },
            key = { "col_${it.key}" },
        ) { coll ->
            val visible = homeContentVisible(root, home, coll.items)
            // A null onSeeAll is passed, and tapping an app opens its detail route directly.
            SectionRow(coll.title, visible, null) { app -> nav.navigate(Routes.app(app.id)) }
        }
    }
    // Section titles go through homeContentLocalize, so a section titled exactly "More" also gets
    // the replacement heading.
    scope.items(
        items = home.sections.filter { homeContentVisible(root, home, it.items).isNotEmpty() },
        key = { it.key },
    ) { section ->
        SectionRow(
            title = homeContentLocalize(home, section.title),
            items = homeContentVisible(root, home, section.items),
            onSeeAll = NavigateToSectionList(root, nav, section), onOpen = NavigateToSectionApp(nav),
        )
    }

    // Ещё — все приложения, рядами по 4, с подгрузкой по мере прокрутки.
    scope.item {
        // The semantics heading marks this title as a heading for accessibility navigation.
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(homeContentLocalize(home, "More"),
                color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp,
                modifier = Modifier.weight(1f).semantics { heading() })
        }
    }
    val visibleAll = homeContentVisible(root, home, allApps)
    // chunked(4) never produces an empty group, so first() is safe. For example, 10 visible apps
    // give groups of 4, 4 and 2, keyed by each group's first app id.
    scope.items(items = visibleAll.chunked(4), key = { "all_${it.first().id}" }) { group ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            group.forEach { app ->
                Box(Modifier.width(90.dp)) {
                    // Four 90dp cells with three 10dp gaps plus 20dp of side padding make each row
                    // 410dp wide.
                    AppCard(app) { nav.navigate(Routes.app(app.id)) }
                }
            }
            // Добиваем группу пустыми ячейками до полной строки (если в последней меньше 4).
            repeat(4 - group.size) { Spacer(Modifier.width(90.dp)) }
        }
    }
    scope.item {
        // The branches are checked in order: loading wins over failure, failure wins over hasMore,
        // and if none holds the footer is empty.
        when {
            allLoading -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Accent, modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
            }
            allFailed -> Column(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Could not load", color = Muted, fontSize = 12.sp)
                // Clipping comes before background, so the tint is rounded. Clickable comes before
                // the inner padding, so the whole pill is the touch target.
                Box(
                    Modifier
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Accent.copy(alpha = 0.12f))
                        .clickable(onClick = loadMore)
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                ) {
                    Text("Retry".uppercase(), fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, color = Accent, letterSpacing = 1.sp)
                }
            }
            hasMore -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Accent, modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
            }
        }
    }
    // Leaves a small gap after the footer, above the bottom content padding.
    scope.item { Spacer(Modifier.height(8.dp)) }
}

private val Accent = Brand
/**
 * This is a composable getter because it reads MaterialTheme, so it only works during composition.
 */
private val Muted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/** Items whose category resolves to [root] (each id once); all of them while no root is chosen. */
internal fun homeContentVisible(root: Int?, home: Home, items: List<AppItem>): List<AppItem> =
    if (root == null) items else Catalog.filter(items, root, home.categories)

/** Titles are shown as the site gives them; the list's own "More" heading reads in Arabic. */
private fun homeContentLocalize(home: Home, text: String): String = if (text == "More") "تطبيقات أكتر" else text

/** The apps/games switch: CategoryListItem keeps the chosen root's slug, the home screen its id. */
@Composable
private fun FeaturedRow(home: Home, onSelect: (Int) -> Unit, root: Int?) {
    // Keyed on home and root, the state resets to the current root's slug whenever either one
    // changes.
    val slug = remember(home, root) { mutableStateOf(home.categories.firstOrNull { it.id == root }?.slug.orEmpty()) }
    // Runs again on each slug change and calls onSelect only for a top-level category whose slug
    // matches and that is not already the root. On first composition the slug belongs to the root,
    // so nothing fires. For example, with root 3 "apps", picking "games" (id 7) calls onSelect(7).
    LaunchedEffect(slug.value) {
        home.categories.firstOrNull { it.parent == 0 && it.slug == slug.value && it.id != root }?.let { onSelect(it.id) }
    }
    // CategoryListItem receives the slug state itself, so writing a new choice into it triggers
    // the effect above.
    CategoryListItem(Load.Ok(home.categories), slug)
}

/** The chosen root's own categories as chips, each opening its list. */
@Composable
private fun CategoriesRow(home: Home, root: Int?, nav: NavController) {
    // When root is null this list is empty, so the row draws nothing.
    val children = home.categories.filter { root != null && it.parent == root }
    if (children.isEmpty()) return
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Chips are keyed by category id, and each opens that category's list.
        items(children, key = { it.id }) { c -> AssistChip(onClick = NavigateToCategoryList(nav, c), label = { Text(c.name) }) }
    }
}
