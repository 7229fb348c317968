/*
 * Shows download tasks, then installed-app updates, then saved items, and reads the installed-app
 * list only after the user agrees. The agreement is a stored boolean read into `consented`. While
 * it is false, the load returns null and the list shows a hint with a button that reopens the
 * dialog. Confirming writes the flag and sets `consented`, which is passed to rememberLoad. The
 * load then maps each installed package to its versionName for Api.updates. The tasks, wishlist
 * and history come from flows collected as state, so they redraw whenever those flows emit.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.taldaza.store.data.Api
import com.taldaza.store.data.ApiErrors
import com.taldaza.store.data.Prefs
import com.taldaza.store.data.UpdatesResponse
import com.taldaza.store.install.Downloads

/** The user's yes to reading the installed-app list is kept here; nothing is read before it. */
private const val CONSENT_FILE = "myapps"
/**
 * A missing key reads as false, so a fresh install starts without consent.
 */
private const val KEY_SCAN_CONSENT = "scan_consent"

/**
 * تطبيقاتي: updates for the installed apps (after the user agrees to the scan), the download
 * tasks, then the wishlist and the download history.
 */
@Composable
fun MyAppsScreen(nav: NavController) {
    val ctx = LocalContext.current
    val sp = remember { ctx.getSharedPreferences(CONSENT_FILE, Context.MODE_PRIVATE) }
    // The stored value seeds the state; afterwards only the confirm button changes it, and it
    // writes the file too.
    var consented by remember { mutableStateOf(sp.getBoolean(KEY_SCAN_CONSENT, false)) }
    // With no stored consent, the dialog opens on first composition.
    var showConsent by remember { mutableStateOf(!consented) }
    // The installed list is read and sent only once consented is true.
    val (load, scan) = rememberLoad(consented) {
        // The Ok branch below turns this null into the consent hint and scan button.
        if (!consented) null else {
            // If a package appears twice, associate keeps the last versionName for it.
            val installed = loadInstalled(ctx)
            // With nothing installed found, no request is sent.
            if (installed.isEmpty()) UpdatesResponse()
            else Api.updates(installed.associate { it.pkg to it.versionName })
        }
    }
    val tasks by Downloads.tasks.collectAsState()
    val wishlist by Prefs.wishlist.collectAsState()
    val history by Prefs.history.collectAsState()

    Scaffold(
        topBar = { TopAppBar(title = { Text("تطبيقاتي") },
            actions = myAppsTopBarActions(consented, scan, { showConsent = true }, nav)) },
        contentWindowInsets = NoInsets
    ) { pad -> LazyColumn(contentPadding = pad) {
        // The downloads section is left out entirely when there are no tasks.
        if (tasks.isNotEmpty()) {
            item { SectionTitle("التحميلات") }
            items(tasks.size) { i -> DownloadTaskItem(tasks, nav, ctx)(this, i) }
        }
        // An Err shows the mapped message and retries through `scan`.
        when (val l = load) {
            Load.Loading -> item { Loading() }
            is Load.Err -> item { ErrorBox(ApiErrors.message(l.error), scan) }
            is Load.Ok -> {
                val res = l.value
                if (res == null) {
                    item { EmptyHint("عشان نعرف تطبيقاتك اللي ليها تحديث، محتاجين إذنك نقرا قايمة التطبيقات المتثبتة") }
                    item { TextButton({ showConsent = true }, Modifier.padding(horizontal = 8.dp)) { Text("افحص تطبيقاتي") } }
                } else {
                    // For example, three apps with one update give the header "(1)", that row, and
                    // then two up-to-date rows.
                    val updates = res.apps.filter { it.hasUpdate }
                    val upToDate = res.apps.filter { !it.hasUpdate }
                    item { SectionTitle("تحديثات متاحة (${updates.size})") }
                    // The header stays even at zero, followed by the all-up-to-date hint.
                    if (updates.isEmpty()) item { EmptyHint("كل تطبيقاتك محدّثة") }
                    items(updates.size) { i -> MyAppsItem(updates, nav)(this, i) }
                    if (upToDate.isNotEmpty()) {
                        item { UpToDateHeader(upToDate)(this) }
                        items(upToDate.size) { i -> AppItemRow(upToDate, nav)(this, i) }
                    }
                }
            }
        }
        // Wishlist and history follow whatever state the load is in.
        librarySavedItems(nav, ctx, wishlist, history)
    } }

    // Dismissing or choosing "لأ" only hides the dialog, so the hint's button can open it again.
    if (showConsent) AlertDialog(
        onDismissRequest = { showConsent = false },
        title = { Text("فحص التطبيقات المتثبتة") },
        text = { Text("عشان نقولك مين من تطبيقاتك ليه تحديث، المتجر هيقرا قايمة التطبيقات المتثبتة على جهازك (اسم الحزمة والإصدار) ويبعتها للموقع يقارنها بآخر الإصدارات.") },
        confirmButton = { TextButton({
            // The flag is saved before the state flips, so consent survives a restart; apply()
            // writes in the background.
            sp.edit().putBoolean(KEY_SCAN_CONSENT, true).apply()
            showConsent = false
            consented = true
        }) { Text("موافق") } },
        dismissButton = { TextButton({ showConsent = false }) { Text("لأ") } },
    )
}
