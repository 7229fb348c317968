/*
 * Builds a top bar action row with a refresh button and a settings button. Refresh runs onScan
 * only once consent is given, otherwise it calls onShowConsent; settings navigates to the settings
 * route. Neither icon has a content description.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal fun myAppsTopBarActions(
    consented: Boolean,
    onScan: () -> Unit,
    onShowConsent: () -> Unit,
    nav: NavController
): @Composable RowScope.() -> Unit = {
    IconButton(
        onClick = { if (consented) onScan() else onShowConsent() },
        content = { Icon(Icons.Outlined.Refresh, null) }
    )
    IconButton(
        onClick = { nav.navigate("settings") },
        content = { Icon(Icons.Outlined.Settings, null) }
    )
}
