/*
 * Wraps BackIcon for the held NavController behind an invoke operator.
 */
package com.taldaza.store.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class SettingsNavIcon(private val nav: NavController) {
    @Composable operator fun invoke() { BackIcon(nav); }
}
