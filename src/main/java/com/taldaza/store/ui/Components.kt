/*
 * Defines the store's Compose theme and the shared pieces its screens are built from: app icons,
 * ratings, cards, rows, horizontal sections, loading and error states, and a download progress
 * line. StoreTheme picks a light or dark color scheme and forces right-to-left layout for
 * everything inside it, so these components are meant to be called under it. SectionRow places
 * AppCards in a LazyRow, and both AppCard and AppRow draw through AppIcon and Rating. AppIcon
 * reads the shared settings flow and the network state to decide whether to load the image at all,
 * unless a preview supplies local icons through LocalPreviewIcons. TaskProgress turns a
 * Downloads.Task into a status message and a determinate, indeterminate or absent bar, formatting
 * sizes with mb.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taldaza.store.data.AppItem
import com.taldaza.store.data.Prefs
import com.taldaza.store.install.Downloads
import com.taldaza.store.util.Net
import java.util.Locale

/**
 * Public so other screens can use the brand blue directly; it is also the light scheme's primary
 * color.
 */
val Brand = Color(0xFF1268E8)

/**
 * Only the listed roles are set; every other role keeps the default that lightColorScheme
 * supplies.
 */
private val Light = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9E8FD),
    onPrimaryContainer = Color(0xFF102540),
    secondary = Color(0xFF0E9F5E),
    secondaryContainer = Color(0xFFD8F6E8),
    onSecondaryContainer = Color(0xFF093A22),
    background = Color(0xFFF5F8FC),
    surface = Color(0xFFFAFCFF),
    surfaceVariant = Color(0xFFEEF3FA),
    surfaceContainer = Color(0xFFEDF3FA),
    surfaceContainerHigh = Color(0xFFE1EBF7),
)

/**
 * Only the primary roles are overridden, so secondary and surface colors come from
 * darkColorScheme's defaults and do not mirror the Light palette.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF8AB4FF),
    onPrimary = Color(0xFF0A2A5E),
    primaryContainer = Color(0xFF0B3D91),
    onPrimaryContainer = Color(0xFFD9E8FD),
)

@Composable
fun StoreTheme(content: @Composable () -> Unit) {
    // Follows the system setting and recomposes when it changes; the app has no separate theme
    // switch here.
    val dark = isSystemInDarkTheme()
    MaterialTheme(colorScheme = if (dark) Dark else Light) {
        // واجهة عربية RTL دائماً
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            content()
        }
    }
}

/** لاختبار واجهة الموبايل في المعاينة بأيقونات محلية بدل الشبكة. */
val LocalPreviewIcons = staticCompositionLocalOf<((String) -> Painter)?> { null }

/**
 * The corner radius is size / 4.5, so the default 56 gives about 12.4dp, AppRow's 64 about 14.2dp
 * and AppCard's 100 about 22.2dp, keeping the rounding proportional.
 */
@Composable
fun AppIcon(url: String, size: Int = 56) {
    // داخل معاينة الموبايل: رسمها محلياً بدل الشبكة
    LocalPreviewIcons.current?.let { provider ->
        Image(painter = provider(url), contentDescription = null,
            modifier = Modifier.size(size.dp).clip(RoundedCornerShape((size / 4.5).dp)),
            contentScale = ContentScale.Crop)
        // let is inline, so this return leaves AppIcon itself and skips the network image path
        // entirely.
        return
    }
    val ctx = LocalContext.current
    // collectAsState makes every icon recompose when settings change, so toggling data saver takes
    // effect at once.
    val settings by Prefs.settingsFlow.collectAsState()
    // Images are skipped only when data saver is on and the current connection is metered; a null
    // model leaves just the surfaceVariant background showing.
    val save = settings.dataSaver && Net.isMetered(ctx)
    AsyncImage(
        model = if (save) null else url,
        contentDescription = null,
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size / 4.5).dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = ContentScale.Crop,
    )
}

/** يعرض التقييم بأسلوب المتاجر الكبيرة (★ 4.3) لو في تقييم فعلي. */
@Composable
fun Rating(rating: Float) {
    // A rating of zero or below means there is no real rating, and nothing is drawn, not even an
    // empty Row.
    if (rating <= 0f) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "%.1f".format(Locale.US, rating),
            style = MaterialTheme.typography.labelMedium,
        )
        Icon(
            Icons.Filled.Star, contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color(0xFFF4B400),
        )
    }
}

/** بطاقة تطبيق عمودية للشرائح الأفقية. */
@Composable
fun AppCard(item: AppItem, onClick: () -> Unit) {
    // Clipping before clickable keeps the press ripple inside the rounded corners; the fixed 122dp
    // width gives every card in a row the same width.
    Column(
        modifier = Modifier
            .width(122.dp)
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(item.icon, size = 100)
        Spacer(Modifier.height(8.dp))
        Text(
            item.title,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // A blank size is left out so the rating does not sit after an empty gap.
            if (item.size.isNotBlank()) {
                Text(
                    item.size,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Rating(item.rating)
        }
        Spacer(Modifier.height(4.dp))
        // زر تثبيت لكل كارت (بيوصّل على صفحة التطبيق اللي فيها زر التنزيل)
        FilledTonalButton(
            onClick = onClick,
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) { Text("تثبيت", style = MaterialTheme.typography.labelMedium) }
    }
}

/** صف تطبيق: أيقونة + اسم + (مطوّر • إصدار • حجم) + تقييم + عنصر اختياري في الآخر. */
@Composable
fun AppRow(item: AppItem, onClick: () -> Unit, trailing: @Composable (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(item.icon, size = 64)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the leftover width, so the trailing element stays
        // at the row's far edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank or missing parts are dropped before joining; for example no developer, version
            // "2.1" and size "15 MB" give "v2.1 • 15 MB".
            val meta = listOfNotNull(
                item.developer?.name?.takeIf { it.isNotBlank() },
                item.version.takeIf { it.isNotBlank() }?.let { "v$it" },
                item.size.takeIf { it.isNotBlank() },
            ).joinToString(" • ")
            // When all three parts are blank the meta line is omitted rather than drawn empty.
            if (meta.isNotEmpty()) {
                Text(meta, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Rating(item.rating)
        }
        trailing?.invoke()
    }
}

@Composable
fun SectionRow(title: String, items: List<AppItem>, onSeeAll: (() -> Unit)?, onOpen: (AppItem) -> Unit) {
    // An empty list hides the whole section, title and "see all" button included.
    if (items.isEmpty()) return
    Column(Modifier.padding(top = 18.dp, bottom = 4.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // The "see all" button appears only when the caller passes a handler.
            if (onSeeAll != null) TextButton(onClick = onSeeAll) { Text("عرض الكل") }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Items are keyed by id, so ids must be unique within the list; LazyRow rejects
            // duplicate keys.
            items(items, key = { it.id }) { app -> AppCard(app) { onOpen(app) } }
        }
    }
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun ErrorBox(message: String = "مفيش اتصال بالإنترنت أو الموقع مش بيرد", onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onRetry) { Text("إعادة المحاولة") }
        }
    }
}

/** شريط تنزيل/تثبيت (سواء تنزيل متصفح أو تنزيل+تثبيت تلقائي). */
@Composable
fun TaskProgress(t: Downloads.Task, onCancel: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth()) {
        // msg is the result of this when, so it must have a branch for every Downloads.State
        // value.
        val msg = when (t.state) {
            Downloads.State.DONE -> "اتثبت ✓"
            Downloads.State.FAILED -> t.message
            Downloads.State.INSTALLING -> t.message.ifEmpty { "جاري التثبيت…" }
            Downloads.State.RUNNING -> when {
                // A running task without a download id (zero or below) shows its own message, and
                // the bar below is skipped in that same case.
                t.dlId <= 0 && t.message.isNotEmpty() -> t.message
                // progress is treated as a fraction; with 10,485,760 of 20,971,520 bytes and
                // progress 0.5 this reads "جاري التحميل 50% — 10.0 MB من 20.0 MB".
                t.total > 0 -> "جاري التحميل ${(t.progress * 100).toInt()}% — ${mb(t.downloaded)} من ${mb(t.total)}"
                t.downloaded > 0 -> "جاري التحميل ${mb(t.downloaded)}"
                else -> "جاري بدء التحميل…"
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(msg, style = MaterialTheme.typography.bodySmall,
                color = if (t.state == Downloads.State.FAILED) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f))
            // Cancel is offered only while running; installing, finished and failed tasks show no
            // button.
            if (onCancel != null && t.state == Downloads.State.RUNNING) {
                TextButton(onClick = onCancel) { Text("إلغاء") }   // ✕ إلغاء التحميل
            }
        }
        // This empty branch shows no bar on purpose, matching the message-only case above.
        if (t.state == Downloads.State.RUNNING && t.dlId <= 0) {
            // بدون شريط تقدم
        } else if (t.state == Downloads.State.RUNNING && t.progress >= 0f) {
            LinearProgressIndicator(
                progress = { t.progress },
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (t.state == Downloads.State.RUNNING || t.state == Downloads.State.INSTALLING) {
            // شريط غير محدد
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Divides by 1,048,576 (2^20), so 1,572,864 bytes becomes "1.5 MB"; Locale.US keeps the dot as the
 * decimal mark.
 */
fun mb(bytes: Long) = "%.1f MB".format(Locale.US, bytes / 1_048_576.0)
