/*
 * Turns a back-stack entry into a WebDownloadScreen call by reading its appId and url arguments.
 */
package com.taldaza.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldaza.store.ui.WebDownloadScreen

internal class WebDownloadRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // With a null bundle or missing keys, appId becomes 0 and url becomes an empty string, so
        // neither value is ever null.
        WebDownloadScreen(nav, entry.arguments?.getInt("appId") ?: 0, entry.arguments?.getString("url").orEmpty())
    }
}
