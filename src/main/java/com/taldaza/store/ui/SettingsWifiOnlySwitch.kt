/*
 * Shows the wifiOnly preference as a switch row, reading settings.value for its checked state and
 * writing toggles through Prefs on ctx.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taldaza.store.data.Prefs

internal class SettingsWifiOnlySwitch(private val ctx: Context, private val settings: State<Prefs.Settings>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingSwitch(
            "التحميل على الواي فاي بس",
            "التحميلات هتستنى أول شبكة واي فاي بدل ما تاكل من باقة الموبايل",
            settings.value.wifiOnly
        ) { with(Prefs) { ctx.wifiOnly = it } }
    }
}
