/*
 * Shows the nightDownloads preference as a switch row. Its checked value reads settings.value, so
 * the row recomposes with that State, and toggles are written through Prefs on ctx.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taldaza.store.data.Prefs

internal class SettingsNightDownloadsSwitch(
    private val ctx: Context,
    private val settings: State<Prefs.Settings>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingSwitch(
            title = "جدولة التحميلات بالليل",
            subtitle = "أي تحميل جديد هيستنى لحد ما ييجي معاد الليل (من 2 لـ 5 صباحًا) ويبدأ لوحده",
            checked = settings.value.nightDownloads,
            onChange = { with(Prefs) { ctx.nightDownloads = it } }
        )
    }
}
