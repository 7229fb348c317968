/*
 * Builds two Compose UIs over the app's preferences. One is a block of list items that a caller's
 * LazyColumn hosts: the wishlist, then the download history. The other is a settings screen. The
 * settings screen reads one settings snapshot from Prefs.settingsFlow, and every control writes
 * its change back through a Prefs setter. The shared helpers here (section titles and switch rows)
 * hold no state, so what they show changes only when the collected settings change.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.taldaza.store.data.AppItem
import com.taldaza.store.data.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zero insets passed to the screens' Scaffolds, so the content padding `pad` reserves room for the top
 * bar and not for system bars.
 */
internal val NoInsets = WindowInsets(0, 0, 0, 0)

/** Formats a timestamp as an Arabic day-month-year date. */
fun fmtDate(ts: Long): String = SimpleDateFormat("d MMM yyyy", Locale("ar")).format(Date(ts))

/**
 * Pops one back-stack entry; the icon has no content description.
 */
@Composable
internal fun BackIcon(nav: NavController) {
    IconButton(onClick = { nav.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }
}

/* ───────────────────── مكتبة التطبيقات (المحفوظة) ─────────────────────── */

fun LazyListScope.librarySavedItems(nav: NavController, ctx: Context, wishlist: List<Prefs.WishEntry>, history: List<Prefs.HistoryEntry>) {
    // ── المفضلة ──
    item { SectionTitle("المفضلة (${wishlist.size})") }
    // An empty wishlist still gets its counted title, with "(0)", followed by a hint instead of
    // rows.
    if (wishlist.isEmpty()) {
        item { EmptyHint("لا توجد تطبيقات في المفضلة — أضف من شاشة التفاصيل بضغطة ♡") }
    } else {
        // The "w" and "h" key prefixes let one appId appear in both sections of the same lazy list
        // without a key clash. Each appId must still appear at most once within each list, because
        // lazy-list keys must be unique.
        items(wishlist.size, key = { "w" + wishlist[it].appId }) { i ->
            val e = wishlist[i]
            // Wishlist entries carry only id, title, package and icon, so the AppItem handed to
            // AppRow is built from those four fields.
            AppRow(AppItem(e.appId, e.title, e.pkg, e.icon), onClick = { NavigateToWishApp(nav, e)() }) {
                LibrarySavedWishItem(ctx, e)()
            }
        }
    }
    // Gap between the wishlist section and the history section.
    item { Spacer(Modifier.height(8.dp)) }
    // ── سجل التحميل ──
    if (history.isEmpty()) {
        item { EmptyHint("لا يوجد سجل تحميل بعد") }
    } else {
        // History rows are wrapped in cards rather than drawn through AppRow.
        items(history.size, key = { "h" + history[it].appId }) { i ->
            val h = history[i]
            Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                historyRowContent(h, nav)
            }
        }
    }
    // Trailing space after the last history row.
    item { Spacer(Modifier.height(16.dp)) }
}

/* ───────────────────── الإعدادات ─────────────────────── */

@Composable
fun SettingsScreen(nav: NavController) {
    val context = LocalContext.current
    // settingsFlow is collected as state, so each row recomposes with a fresh value whenever the
    // flow emits.
    val sState = Prefs.settingsFlow.collectAsState()

    Scaffold(
        topBar = { TopAppBar(
            title = { Text("الإعدادات") }, navigationIcon = { SettingsNavIcon(nav)() }) },
        contentWindowInsets = NoInsets
    ) { pad -> LazyColumn(contentPadding = pad) {

        // تحميل وإشعارات
        item { SectionTitle("التحميل والإشعارات") }
        // One row for each Prefs.Settings field.
        item { with(SettingsWifiOnlySwitch(context, sState)) { invoke() } }
        item { with(SettingsWifiMinMbSlider(context, sState)) { invoke() } }
        item { with(SettingsNightDownloadsSwitch(context, sState)) { invoke() } }
        item { with(SettingsAutoCleanSwitch(context, sState)) { invoke() } }
        item { SettingsScreenItem(context, sState)(this) }

        // المظهر واللغة
        item { SectionTitle("المظهر واللغة") }
        item { with(SettingsDataSaverSwitch(context, sState)) { invoke() } }

        // Static footer at the end of the settings list.
        item {
            Spacer(Modifier.height(24.dp))
            Text(
                "© eAPK store • الدوائر بين الاسم والأزرار حول الأيقونة فكرة تصميم eAPK store.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(16.dp))
        }
    } }
}

@Composable
fun SectionTitle(text: String) {
    // Shared section heading, used by both the library items and the settings screen.
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
internal fun SettingSwitch(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row and the Switch both report the requested new value. The row sends !checked;
    // the Switch sends its own toggled value. The row keeps no state, so it flips only when the
    // caller passes a new `checked`.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A short muted line shown in place of an empty section. */
@Composable
fun EmptyHint(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

/** One download-history card: the app (opens its page), the download date and version, then the file's SHA-256. */
@Composable
private fun historyRowContent(h: Prefs.HistoryEntry, nav: NavController) {
    AppRow(AppItem(h.appId, h.title, h.pkg, h.icon, version = h.version), onClick = { NavigateToHistoryApp(nav, h)() })
    Text("اتحمّل ${fmtDate(h.at)}" + if (h.installed) " • اتثبت ✓" else "",
        Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall)
    if (h.sha256.isNotEmpty()) LibrarySavedHistoryItem(h)()
}
