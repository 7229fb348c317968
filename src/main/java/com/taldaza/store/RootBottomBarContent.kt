/*
 * Shows the store bottom bar only when showBar is true, and sends each tab tap through goTab with
 * the held controller.
 */
package com.taldaza.store

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class RootBottomBarContent(
    private val showBar: Boolean,
    private val current: String,
    private val active: Int,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke() {
        if (showBar) {
            StoreBottomBar(current, active, { tab -> goTab(nav, tab) })
        }
    }
}
