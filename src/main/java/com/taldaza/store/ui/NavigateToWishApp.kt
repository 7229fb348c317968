/*
 * Click callback that opens the app page for one wishlist entry when invoked.
 */
package com.taldaza.store.ui

import androidx.navigation.NavController
import com.taldaza.store.data.Prefs
import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class NavigateToWishApp(
    private val nav: NavController,
    private val w: Prefs.WishEntry,
) : Function0<Unit> {
    override fun invoke() {
        // Routes.app builds the destination route from the entry's appId.
        nav.navigate(Routes.app(w.appId))
    }
}
