/*
 * Draws one lazy-list row for the download task at a given index: its icon, one-line title,
 * progress with a cancel handler, and a dismiss button once the task has ended. The task list,
 * navigation controller and context are fixed at construction, and each call reads items[index],
 * so the index must be within the list. Each click handler is created inside remember, keyed on
 * the values it captures, so it is rebuilt only when those change.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.taldaza.store.install.Downloads

class DownloadTaskItem(
    private val items: List<Downloads.Task>,
    private val nav: NavController,
    private val ctx: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Tapping anywhere on the row runs TaskOpen for this task.
        val onOpen = remember(task, nav) { TaskOpen(task, nav) }
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(16.dp, 10.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            AppIcon(task.icon, 44)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column all remaining width, which keeps the dismiss button
            // at the row's end.
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text(
                    task.title,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall
                )
                val onCancel = remember(ctx, task) { TaskProgressCancel(ctx, task) }
                TaskProgress(task, onCancel)
            }
            // Only DONE and FAILED tasks get a dismiss button; tasks in any other state show none.
            if (task.state == Downloads.State.DONE || task.state == Downloads.State.FAILED) {
                val onDismiss = remember(task) { TaskDismiss(task) }
                TextButton(onDismiss) { Text("إخفاء") }
            }
        }
    }
}
