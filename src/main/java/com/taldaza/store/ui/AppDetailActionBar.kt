/*
 * Renders the app detail screen's bottom bar from values fixed at construction: the current
 * download task, the installed version, the update flag and the callbacks. When a task exists and
 * is not DONE, invoke() shows its progress with a cancel action. Otherwise it shows Open and
 * download or update buttons plus an installed-version line. The main button goes through
 * onDownloadClick, which picks between the browser, the onDownload callback and flipping the
 * shared showLinks state.
 */
package com.taldaza.store.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taldaza.store.data.AppDetail
import com.taldaza.store.install.Downloads

// Bottom action bar of the app detail screen: download progress or open/download buttons.
internal class AppDetailActionBar(
    private val task: Downloads.Task?,
    private val onCancel: () -> Unit,
    private val app: AppDetail,
    private val installedVersion: String?,
    private val hasUpdate: Boolean,
    private val showLinks: MutableState<Boolean>,
    private val onOpenApp: () -> Unit,
    private val ctx: Context,
    private val onDownload: (String) -> Unit,
) {

    /**
     * Every input is a val except showLinks, so a changed task or version reaches the screen only
     * through a new instance.
     */
    @Composable
    fun invoke() {
        Surface(tonalElevation = 2.dp, shadowElevation = 8.dp) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                // No task and a DONE task both fall through to the buttons; any other state shows
                // only progress, plus a retry-style button when FAILED.
                if (task != null && task.state != Downloads.State.DONE) {
                    TaskProgress(task, onCancel)
                    // Calls Downloads.dismiss with app.id and sets showLinks to true, whereas the
                    // main button only toggles it.
                    if (task.state == Downloads.State.FAILED) {
                        TextButton(onClick = {
                            Downloads.dismiss(app.id)
                            showLinks.value = true
                        }) {
                            Text("\u0639\u0631\u0636 \u0627\u0644\u0631\u0648\u0627\u0628\u0637")
                        }
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Open appears only when a version is installed.
                        if (installedVersion != null) {
                            OutlinedButton(onClick = onOpenApp, modifier = Modifier.weight(1f)) {
                                Text("\u0641\u062a\u062d")
                            }
                        }
                        // Installed with no update shows only Open. Both buttons have weight 1f,
                        // so together they split the row evenly and a lone button fills it.
                        if (installedVersion == null || hasUpdate) {
                            Button(onClick = { onDownloadClick() }, modifier = Modifier.weight(1f)) {
                                // Without an update the label appends the size in parentheses:
                                // size "12 MB" adds " (12 MB)", and a blank size adds nothing.
                                Text(
                                    if (hasUpdate) {
                                        "\u062a\u062d\u062f\u064a\u062b"
                                    } else {
                                        "\u062a\u062d\u0645\u064a\u0644" +
                                            (app.size.takeIf { !it.isBlank() }?.let { " ($it)" } ?: "")
                                    }
                                )
                            }
                        }
                    }
                    // With an update this line shows both the installed version and app.version.
                    // Otherwise it shows only the installed one.
                    if (installedVersion != null) {
                        Text(
                            if (hasUpdate) {
                                "\u0645\u062a\u062b\u0628\u062a \u0639\u0646\u062f\u0643 $installedVersion \u2014 \u0641\u064a \u0625\u0635\u062f\u0627\u0631 \u0623\u062d\u062f\u062b ${app.version}"
                            } else {
                                "\u0645\u062a\u062b\u0628\u062a \u0639\u0646\u062f\u0643 ($installedVersion)"
                            },
                            modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }

    // No links: open the download page (or the app page); one link: download it; several: toggle the link list.
    private fun onDownloadClick() {
        when (app.downloads.size) {
            // A blank downloadPage falls back to app.url.
            0 -> openInBrowser(ctx, if (app.downloadPage.isBlank()) app.url else app.downloadPage)
            // The single entry's url goes straight to onDownload without showing the list.
            1 -> onDownload(app.downloads[0].url)
            else -> showLinks.value = !showLinks.value
        }
    }
}
