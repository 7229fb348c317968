/*
 * Builds one update row of a lazy list from a list of apps. invoke takes the item at the given
 * index and keeps a click handler that navigates to that app's route. It passes both to UpdateRow,
 * so the row and its update button open the same page.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.navigation.NavController
import com.taldaza.store.data.AppItem

class MyAppsItem(
    private val items: List<AppItem>,
    private val nav: NavController
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items' bounds, or this throws.
        val item = items[index]
        // The lambda is keyed on nav and item, so the same handler is reused across recompositions
        // until either changes.
        val onClick = remember(nav, item) { { nav.navigate(Routes.app(item.id)) } }
        UpdateRow(item, onClick)
    }
}

/** An app with an update: its row, the installed → new version, and an update button that opens the app page. */
@Composable
private fun UpdateRow(item: AppItem, onClick: () -> Unit) {
    AppRow(item, onClick) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("${item.installedVersion} ← ${item.version}", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            FilledTonalButton(onClick = onClick) { Text("تحديث") }
        }
    }
}
