/*
 * Renders the compatibility filter label, with a check mark in front while the shared boolean
 * state is true.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CompatibleLabel(private val compatible: MutableState<Boolean>) {

    @Composable
    operator fun RowScope.invoke() {
        Text(if (compatible.value) "✓ أندرويد مناسب لجهازي" else "أندرويد مناسب لجهازي")
    }
}
