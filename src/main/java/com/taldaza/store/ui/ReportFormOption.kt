/*
 * Renders one report-reason option as text v, with a check mark in front when the shared reason
 * equals its key k.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ReportFormOption(
    private val k: String,
    private val v: String,
    private val reason: MutableState<String>
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Text((if (reason.value == k) "✓ " else "") + v)
    }
}
