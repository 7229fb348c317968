/*
 * Shows the dataSaver preference as a switch row, reading from the shared settings State and
 * writing toggles through Prefs.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taldaza.store.data.Prefs

internal class SettingsDataSaverSwitch(private val ctx: Context, private val settings: State<Prefs.Settings>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingSwitch(
            "توفير البيانات",
            "تقليل جودة الصور والتحميل التلقائي لما تكون على باقة الموبايل",
            settings.value.dataSaver
        ) { with(Prefs) { ctx.dataSaver = it } }
    }
}
