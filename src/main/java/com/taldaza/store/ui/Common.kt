/*
 * Shared Compose helpers: a keyed async loader with a manual reload, an endlessly scrolling app
 * list that fetches pages on demand, an HTML text view built on the platform TextView, and helpers
 * for the install-from-unknown-sources permission and for opening URLs. rememberLoad and PagedList
 * both restart their work when their keys change, dropping any state remembered under the old key.
 * rememberInstallGate owns the prompt dialog's visibility flag and hands that same flag, with the
 * context, to InstallGate.
 */
package com.taldaza.store.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import androidx.core.text.HtmlCompat
import com.taldaza.store.data.ApiErrors
import com.taldaza.store.data.AppItem
import com.taldaza.store.data.AppPage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Runs [block] when [keys] change or when the returned reload function is called, exposing the result as a [Load]. */
@Composable
fun <T> rememberLoad(
    vararg keys: Any?,
    block: suspend () -> T,
): Pair<Load<T>, () -> Unit> {
    // Bumping this counter changes a LaunchedEffect key, so block runs again even when the
    // caller's keys are unchanged.
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on the caller's keys, so a new key starts at Loading instead of briefly showing the
    // previous key's result.
    val state = remember(*keys) { mutableStateOf<Load<T>>(Load.Loading) }
    LaunchedEffect(*keys, reload) {
        state.value = Load.Loading
        // A CancellationException comes from a run superseded by a key change; rethrowing it ends
        // that run without writing Err over the newer state.
        state.value = try { Load.Ok(block()) } catch (e: CancellationException) { throw e } catch (e: Exception) { Load.Err(e) }
    }
    // The reload lambda is remembered, so callers receive the same instance on every
    // recomposition.
    return state.value to remember { { reload++ } }
}

/** Generic paginated list body that loads further pages as the user scrolls near the end. */
@Composable
fun PagedList(
    key: Any,
    fetch: suspend (Int) -> AppPage,
    onOpen: (AppItem) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    empty: String = "مفيش نتايج",
    header: @Composable (AppPage?) -> Unit = {},
) {
    // All paging state is keyed on key, so a new key resets the list to page 0 with nothing
    // loaded.
    val items = remember(key) { mutableStateOf(listOf<AppItem>()) }
    val page = remember(key) { mutableIntStateOf(0) }
    // Starting at 1 lets the first loadMore pass the guard, because 0 < 1.
    val pages = remember(key) { mutableIntStateOf(1) }
    val loading = remember(key) { mutableStateOf(false) }
    val error = remember(key) { mutableStateOf(false) }
    val errorMsg = remember(key) { mutableStateOf("") }
    val firstPage = remember(key) { mutableStateOf<AppPage?>(null) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    fun loadMore() {
        // Prevents overlapping requests and stops fetching once the last known page has been
        // loaded.
        if (loading.value || page.intValue >= pages.intValue) return
        loading.value = true
        error.value = false
        scope.launch {
            try {
                val res = fetch(page.intValue + 1)
                if (firstPage.value == null) firstPage.value = res
                val seen = items.value.mapTo(HashSet()) { it.id }
                // seen.add returns false for an id already in the list or repeated within this
                // page, so duplicates are dropped; LazyColumn below keys rows by id, and duplicate
                // keys would crash it.
                val fresh = res.items.filter { seen.add(it.id) }
                items.value = items.value + fresh
                // The page number never moves backwards: if page 2 is requested and the server
                // reports 1, it becomes 2.
                page.intValue = maxOf(res.page, page.intValue + 1)
                // If the server returned no items, stop paging.
                pages.intValue = if (res.items.isEmpty()) page.intValue else res.pages
            } catch (e: Exception) {
                // On failure the page number stays unchanged, so a retry requests the same page
                // again.
                error.value = true
                errorMsg.value = ApiErrors.message(e)
            } finally {
                loading.value = false
            }
        }
    }

    // Initial load for each key.
    LaunchedEffect(key) { loadMore() }

    val nearEnd by remember(key) {
        derivedStateOf {
            // With nothing visible yet, index 0 is used.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // The count includes the header and footer items; with 20 apps it is 22, so loading
            // triggers once index 18 is visible.
            last >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    // Also keyed on the list size, so a page that arrives while the user is still near the end
    // fires another load. Skipping on error avoids an automatic retry loop and leaves retrying to
    // the button.
    LaunchedEffect(nearEnd, items.value.size) { if (nearEnd && !error.value) loadMore() }

    LazyColumn(state = listState, contentPadding = contentPadding) {
        item { header(firstPage.value) }
        items(items.value, key = { it.id }) { app -> AppRow(app, onClick = { onOpen(app) }) }
        item {
            Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                when {
                    loading.value -> CircularProgressIndicator()
                    error.value -> Column {
                        Text(errorMsg.value)
                        Button(onClick = { loadMore() }) { Text("حاول تاني") }
                    }
                    // The empty message appears only after at least one page has loaded
                    // successfully.
                    items.value.isEmpty() && page.intValue > 0 -> Text(empty, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Renders an HTML string in a platform TextView. */
@Composable
fun HtmlText(html: String, maxLines: Int = Int.MAX_VALUE, modifier: Modifier = Modifier) {
    // The colour is read during composition, so a theme change reaches the TextView through
    // update.
    val color = MaterialTheme.colorScheme.onSurface.toArgb()
    AndroidView(
        modifier = modifier,
        factory = { ctx -> TextView(ctx).apply { textSize = 14.5f; setLineSpacing(0f, 1.25f) } },
        update = { tv ->
            tv.setTextColor(color)
            tv.maxLines = maxLines
            tv.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
        },
    )
}

/**
 * Before API 26 there is no per-app install permission, so this returns true.
 */
fun canInstall(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

@Composable
fun rememberInstallGate(): InstallGate {
    val ctx = LocalContext.current
    val showPrompt = remember { mutableStateOf(false) }
    if (showPrompt.value) {
        AlertDialog(
            onDismissRequest = { showPrompt.value = false },
            title = { Text("مطلوب إذن التثبيت") },
            text = {
                Text("عشان تفتح ملفات الـ XAPK/APK وتثبت التطبيقات اللي بتحمّلها، فعّل خيار «السماح من جهة المصدر» للتطبيق ده مرة واحدة من الإعدادات.")
            },
            confirmButton = {
                TextButton(onClick = {
                    showPrompt.value = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The prompt only opens settings on API 26+, where this per-app settings
                        // screen exists.
                        ctx.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${ctx.packageName}".toUri())
                        )
                    }
                }) { Text("فتح الإعدادات") }
            },
            dismissButton = { TextButton(onClick = { showPrompt.value = false }) { Text("لاحقاً") } },
        )
    }
    // InstallGate receives the same flag the dialog above reads.
    return remember { InstallGate(ctx, showPrompt) }
}

/** Opens [url] in the system browser or a matching app; failures are ignored. */
fun openInBrowser(ctx: Context, url: String) {
    runCatching {
        // runCatching swallows failures such as no app handling the URL. NEW_TASK allows the call
        // from a non-activity context.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
