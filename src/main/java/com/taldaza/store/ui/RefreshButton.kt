/*
 * Exposes a retry-labelled text button as a `LazyItemScope` extension for use inside list items; a
 * tap calls `onRefresh` directly.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class RefreshButton(private val onRefresh: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(onClick = onRefresh) { Text("إعادة المحاولة") }
    }
}
