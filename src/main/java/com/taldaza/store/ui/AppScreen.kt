package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.taldaza.store.data.Api
import com.taldaza.store.data.ApiErrors
import com.taldaza.store.data.AppDetail
import com.taldaza.store.data.DownloadLink
import com.taldaza.store.data.InstalledApps
import com.taldaza.store.install.Downloads
import com.taldaza.store.util.Paras
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A link leads to a file when its path ends in a package extension (.apk, .xapk, .apks, .zip);
 * any other link leads to a page, which opens in the web download screen.
 */
internal fun isFileLink(url: String): Boolean {
    val path = url.substringBefore('#').substringBefore('?').lowercase()
    return listOf(".apk", ".xapk", ".apks", ".zip").any { path.endsWith(it) }
}

/** An app's page: the site's card (the cached one at once), its downloads, versions, rating, comments and report. */
@Composable
fun AppScreen(nav: NavController, id: Int) {
    val ctx = LocalContext.current
    val (s, reload) = rememberLoad(id) { Api.app(id).also { AppCache.put(it) } }
    val app = (s as? Load.Ok)?.value ?: AppCache.get(id)
    val showLinks = remember(id) { mutableStateOf(false) }
    val gate = rememberInstallGate()
    val tasks by Downloads.tasks.collectAsState()
    val task = tasks.firstOrNull { it.appId == id }
    // A file downloads through the install gate.
    val enqueue: (AppDetail, String) -> Unit = { a, url -> gate.run { Downloads.enqueue(ctx, url, a.id, a.title, a.pkg, a.icon) } }
    // A link that leads to a page opens in the web download screen.
    val download: (String) -> Unit = { url ->
        if (app != null) {
            showLinks.value = false
            if (isFileLink(url)) enqueue(app, url)
            else nav.navigate(Routes.web(app.id, url))
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(app?.title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackIcon(nav) },
                actions = { AppScreenWishContent(s, ctx) },
            )
        },
        bottomBar = {
            if (app != null) Column {
                if (showLinks.value) DownloadLinks(app.downloads, download)
                // Read again when the task changes state, so a finished install shows the open button.
                val installed = remember(app.pkg, task?.state) { InstalledApps.versionOf(ctx, app.pkg) }
                AppDetailActionBar(
                    task, { Downloads.cancel(ctx, app.id) }, app, installed,
                    installed != null && InstalledApps.isNewer(app.version, installed), showLinks,
                    { InstalledApps.launch(ctx, app.pkg) }, ctx, download,
                ).invoke()
            }
        },
        contentWindowInsets = NoInsets,
    ) { pad ->
        when {
            app != null -> AppDetails(nav, ctx, app, pad) { url -> enqueue(app, url) }
            s is Load.Err -> ErrorBox(ApiErrors.message(s.error), onRetry = reload)
            else -> Loading()
        }
    }
}

@Composable
private fun DownloadLinks(links: List<DownloadLink>, onDownload: (String) -> Unit) {
    Surface(tonalElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            for (link in links) {
                Row(Modifier.fillMaxWidth().clickable { onDownload(link.url) }.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(link.name.ifBlank { link.type }, style = MaterialTheme.typography.bodyMedium)
                        val meta = listOf(link.type, link.size, link.note).filter { it.isNotBlank() }.joinToString(" • ")
                        if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text("نزّل", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

@Composable
private fun AppDetails(nav: NavController, ctx: Context, app: AppDetail, pad: PaddingValues, onVersion: (String) -> Unit) {
    LazyColumn(contentPadding = pad) {
        item { AppDetailHeader(app, nav).Content() }
        item { with(RequirementItem(app)) { invoke() } }
        if (app.whatsNew.isNotBlank()) item {
            SectionTitle("الجديد في الإصدار ده")
            HtmlText(app.whatsNew, modifier = Modifier.padding(horizontal = 16.dp))
        }
        if (app.description.isNotBlank()) item { Description(app.description) }
        if (app.screenshots.isNotEmpty()) item {
            LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(app.screenshots) { shot ->
                    AsyncImage(shot, contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.height(220.dp).width(124.dp).clip(RoundedCornerShape(12.dp)))
                }
            }
        }
        item { Versions(app.id, onVersion) }
        item { AppDetailRatingItem(app, ctx)(this) }
        item { Comments(app.id) }
        item { with(ReportItem(app)) { invoke() } }
        item { AppDetailRelatedItems(app, nav).Content() }
        item { AppDetailSourceButton(ctx, app).Content() }
    }
}

/** The first paragraphs, and all of them on request when there are more. */
@Composable
private fun Description(html: String) {
    val all = remember(html) { mutableStateOf(false) }
    val first = remember(html) { Paras.firstParagraphs(html) }
    SectionTitle("عن التطبيق")
    HtmlText(if (all.value) html else first, modifier = Modifier.padding(horizontal = 16.dp))
    // A fourth paragraph is what the first three leave out.
    if (Paras.firstParagraphs(html, 4) != first) TextButton(onClick = { all.value = !all.value }) {
        Text(if (all.value) "عرض أقل" else "عرض الكل")
    }
}

/** Older versions; one downloads only through its vetted link, the others show without a button. */
@Composable
private fun Versions(appId: Int, onDownload: (String) -> Unit) {
    val (s, _) = rememberLoad(appId) { Api.appVersions(appId).items }
    val items = (s as? Load.Ok)?.value.orEmpty()
    if (items.isEmpty()) return
    SectionTitle("الإصدارات")
    for (v in items) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("الإصدار ${v.version}", style = MaterialTheme.typography.bodyMedium)
                val meta = listOf(v.date, v.size).filter { it.isNotBlank() }.joinToString(" • ")
                if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            v.vettedUrl()?.let { url -> TextButton(onClick = { onDownload(url) }) { Text("نزّل") } }
        }
    }
}

/** The site's comments, and the form that posts one (submitComment). */
@Composable
private fun Comments(appId: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val (s, _) = rememberLoad(appId, reload.intValue) { Api.comments(appId) }
    val name = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val body = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    SectionTitle("التعليقات")
    when (s) {
        is Load.Ok -> if (s.value.isEmpty()) Text("مفيش تعليقات لسه", Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        else for (c in s.value) Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Text(c.authorName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text(HtmlCompat.fromHtml(c.content.rendered, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim(),
                style = MaterialTheme.typography.bodyMedium)
        }
        is Load.Err -> Text(ApiErrors.message(s.error), Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Load.Loading -> {}
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CommentField(name, "اسمك")
        CommentField(email, "إيميلك")
        CommentField(body, "تعليقك", single = false)
        Button(enabled = !busy.value && body.value.isNotBlank(), onClick = {
            busy.value = true
            // On the main thread, where submitComment shows its toast.
            scope.launch(Dispatchers.Main) { submitComment(appId, ctx, name, email, body, reload, busy) }
        }) { Text("إرسال التعليق") }
    }
}

@Composable
private fun CommentField(v: MutableState<String>, label: String, single: Boolean = true) {
    OutlinedTextField(v.value, { v.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = single, minLines = if (single) 1 else 3)
}
