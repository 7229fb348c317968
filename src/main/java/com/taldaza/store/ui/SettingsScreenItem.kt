package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.taldaza.store.data.Prefs

/**
 * Lazy-list item body for the wishlist-only notification switch. It reads the current setting from
 * settings each time it runs.
 */
internal class SettingsScreenItem(
    private val ctx: Context,
    private val settings: State<Prefs.Settings>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Reading value here ties this item to the settings State, so a new Settings value
        // recomposes it.
        val notifWishlistOnly = settings
            .value
            .notifWishlistOnly
        // الـ lambda بتتحفظ وما بتتعملش من جديد إلا لو ctx اتغيّر
        val onChange = remember(ctx) {
            { v: Boolean ->
                with(Prefs) { ctx.notifWishlistOnly = v }
            }
        }
        SettingSwitch(
            "إشعارات تحديثات المحفوظين بس",
            "بدل ما يوصلك تنبيه بتحديث أي تطبيق حمّلته من هنا، يوصلك بس للتطبيقات اللي في المفضلة",
            notifWishlistOnly,
            onChange,
        )
    }
}
