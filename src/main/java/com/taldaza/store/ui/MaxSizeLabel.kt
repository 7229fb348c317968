/*
 * Renders the size filter label: a limit phrase built from the megabyte value, or a fixed
 * all-sizes label when the value is null.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MaxSizeLabel(private val maxMb: MutableState<Int?>) {

    @Composable
    operator fun RowScope.invoke() {
        val s = maxMb.value?.let { "أقل من $it ميجا" } ?: "كل الأحجام"
        Text(s)
    }
}
