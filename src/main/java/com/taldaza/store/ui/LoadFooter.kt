/*
 * Renders one footer item for a lazy list from three flags and a load callback, all fixed when the
 * object is built. The `invoke` extension on `LazyItemScope` must be called inside an item block.
 * It picks at most one state per composition. The footer keeps no state of its own, so the caller
 * must pass new flags to change what shows.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List footer: loading indicator, retry on failure, or end-of-content note; nothing while more pages remain.
private class LoadFooter(private val allLoading: Boolean, private val allFailed: Boolean, private val hasMore: Boolean, private val loadMore: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Order decides ties: loading beats failure, and failure beats the end note, so a failed
        // load with no further pages still shows retry.
        when {
            allLoading ->
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 20dp size keeps the spinner in scale with the small label beside
                    // it.
                    CircularProgressIndicator(Modifier.height(20.dp).width(20.dp))
                    Spacer(Modifier.width(8.dp)); Text("بنحمّل تطبيقات أكتر…", style = MaterialTheme.typography.labelSmall)
                }
            allFailed ->
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "مقدرناش نحمّل باقي القايمة", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Retry reuses the caller's `loadMore`; the footer changes only when the
                    // caller supplies new flags.
                    TextButton(onClick = { loadMore() }) { Text("إعادة المحاولة") }
                }
            // There is no else branch, so while more pages remain and nothing is loading or
            // failed, the footer emits nothing and takes no space.
            !hasMore ->
                Text(
                    "وصلت لنهاية المحتوى المتاح", modifier = Modifier.fillMaxWidth().padding(20.dp),
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
        }
    }
}
