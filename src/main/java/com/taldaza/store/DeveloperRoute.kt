/*
 * Turns a back-stack entry into a DeveloperScreen call by reading its slug string argument and
 * passing the navigation controller.
 */
package com.taldaza.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldaza.store.ui.DeveloperScreen

internal class DeveloperRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A null bundle or an absent slug becomes an empty string rather than null.
        DeveloperScreen(nav, entry.arguments?.getString("slug").orEmpty())
    }
}
