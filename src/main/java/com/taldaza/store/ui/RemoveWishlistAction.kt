/*
 * Removes the captured wishlist entry from Prefs by its appId each time it is invoked, as the
 * wishlist button's click handler.
 */
package com.taldaza.store.ui

import android.content.Context
import com.taldaza.store.data.Prefs
import kotlin.Unit

internal class RemoveWishlistAction(
    private val ctx: Context,
    private val w: Prefs.WishEntry,
) : Function0<Unit> {
    override fun invoke() {
        Prefs.removeWishlist(
            ctx,
            w.appId,
        )
    }
}
