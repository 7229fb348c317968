/*
 * Draws HomeScreen for its destination, ignores the entry's arguments, and passes only the
 * controller so the screen can navigate further.
 */
package com.taldaza.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldaza.store.ui.HomeScreen

internal class HomeRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        HomeScreen(nav)
    }
}
