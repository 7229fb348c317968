package com.taldaza.store.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taldaza.store.data.Prefs

/**
 * زر إزالة التطبيق من المفضلة.
 */
internal class LibrarySavedWishItem(
    private val ctx: Context,
    private val w: Prefs.WishEntry,
) {
    @Composable
    operator fun invoke() {
        // الـ action بتتحفظ وما بتتعملش من جديد إلا لو ctx أو w اتغيّروا
        // A new RemoveWishlistAction is stored on first composition or when ctx or w changes.
        // Otherwise the remembered one is reused.
        val onClick = remember(ctx, w) { RemoveWishlistAction(ctx, w) }
        IconButton(
            onClick,
        ) {
            Icon(Icons.Filled.Favorite, "إزالة من المفضلة")
        }
    }
}
