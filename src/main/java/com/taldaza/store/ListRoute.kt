/*
 * Turns a back-stack entry into a ListScreen call by reading the order, cat and title arguments.
 */
package com.taldaza.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldaza.store.ui.ListScreen

internal class ListRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // With no bundle or no keys, order falls back to "latest", cat to 0 and title to an empty
        // string.
        ListScreen(nav, entry.arguments?.getString("order") ?: "latest", entry.arguments?.getInt("cat") ?: 0, entry.arguments?.getString("title").orEmpty())
    }
}
