/*
 * Turns a navigation back-stack entry into an AppScreen call by reading its integer id argument
 * and passing the shared controller.
 */
package com.taldaza.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldaza.store.ui.AppScreen

internal class AppRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A null argument bundle gives id 0.
        AppScreen(nav, entry.arguments?.getInt("id") ?: 0)
    }
}
