package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.taldaza.store.data.Prefs
import kotlin.jvm.functions.Function3

/**
 * Lazy-list item body for the wishlist-only notification switch. It reads the current setting from
 * settingsDelegate each time it runs.
 */
internal class SettingsScreenItem(
    private val ctx: Context,
    private val settingsDelegate: State<Prefs.Settings>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body runs unless the changed bits report nothing new and the composer allows
        // skipping. In that case skipToGroupEnd keeps the previous output.
        if ((((changed and 17) != 16) || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -289680558, changed, -1,
                    "com.taldaza.store.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MoreScreens.kt:198)"
                )
            }
            // Reading value here ties this item to the settings State, so a new Settings value
            // recomposes it.
            val notifWishlistOnly = settingsDelegate
                .value
                .notifWishlistOnly
            // This replace group holds only the remembered callback and is closed before
            // SettingSwitch is emitted.
            composer.startReplaceGroup(-895780364)
            val ctxChanged = composer.changedInstance(ctx)
            // الـ lambda بتتحفظ وما بتتعملش من جديد إلا لو ctx اتغيّر
            var onChange = composer.rememberedValue()
            if (ctxChanged || onChange === Composer.Empty) {
                onChange =
                    { v: Boolean ->
                        Prefs.setNotifWishlistOnly(
                            ctx,
                            v,
                        )
                    }
                composer.updateRememberedValue(onChange)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            SettingSwitch(
                "إشعارات تحديثات المحفوظين بس",
                "بدل ما يوصلك تنبيه بتحديث أي تطبيق حمّلته من هنا، يوصلك بس للتطبيقات اللي في المفضلة",
                notifWishlistOnly,
                onChange as (Boolean) -> Unit,
                composer,
                54,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
