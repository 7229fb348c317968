/*
 * Shows the wifiOnlyMinMb threshold as a caption plus a slider. Both read the shared settings
 * State, and slider moves write the new megabyte value through Prefs on ctx.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldaza.store.data.Prefs

internal class SettingsWifiMinMbSlider(private val ctx: Context, private val settings: State<Prefs.Settings>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "الحد اللي تعتبره «ملف كبير»: ${settings.value.wifiOnlyMinMb} ميجا (للتنبيه بس — الشرط بيتطبق على كل التحميلات حاليًا)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Slider(
                value = settings.value.wifiOnlyMinMb.toFloat(),
                onValueChange = { with(Prefs) { ctx.wifiOnlyMinMb = it.toInt() } },
                valueRange = 50f..2000f,
                steps = 19
            )
        }
    }
}
