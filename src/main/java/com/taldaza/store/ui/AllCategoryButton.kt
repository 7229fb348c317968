/*
 * Renders a text button that sets the shared category selection to null, and shows a check mark
 * while the selection is null.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AllCategoryButton(private val cat: MutableState<Int?>) {

    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(onClick = { cat.value = null }) {
            Text(if (cat.value == null) "✓ كل الأقسام" else "كل الأقسام")
        }
    }
}
