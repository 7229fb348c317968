/*
 * Turns a back-stack entry into an ArticleLinkScreen call by reading its url string argument and
 * passing the navigation controller.
 */
package com.taldaza.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldaza.store.ui.ArticleLinkScreen

internal class ArticleLinkRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A null bundle or an absent url becomes an empty string, so the screen never receives
        // null.
        ArticleLinkScreen(nav, entry.arguments?.getString("url").orEmpty())
    }
}
