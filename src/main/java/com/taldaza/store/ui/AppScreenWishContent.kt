/*
 * Shows a heart toggle for an app detail only after loading has succeeded. Whether the heart is
 * filled comes from the shared wishlist flow in Prefs. Tapping it passes the app's fields to
 * Prefs.toggleWishlist. The icon chooses its picture and content description from that single
 * flag.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.taldaza.store.data.AppDetail
import com.taldaza.store.data.AppItem
import com.taldaza.store.data.Prefs

@Composable
internal fun AppScreenWishContent(s: Load<AppDetail>, ctx: Context) {
    (s as? Load.Ok)?.value?.let { app ->
        val all by Prefs.wishlist.collectAsState()
        // Entries are matched by appId alone, so title, icon or version differences don't affect
        // the filled state.
        val isWished = all.any { it.appId == app.id }
        IconButton(onClick = {
            Prefs.toggleWishlist(ctx, AppItem(app.id, app.title, app.pkg, app.icon, app.version))
        }) {
            AppScreenWishIconContent(isWished)
        }
    }
}

/** A filled heart for a wished app, an outlined one otherwise. */
@Composable
private fun AppScreenWishIconContent(isWished: Boolean) {
    Icon(
        if (isWished) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = if (isWished) "شيل من المفضلة" else "ضيف للمفضلة",
    )
}
