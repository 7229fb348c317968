/*
 * Shows the autoClean preference as one switch row: the checked state comes from the shared
 * settings State, and toggles are written through Prefs on the given Context.
 */
package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taldaza.store.data.Prefs

internal class SettingsAutoCleanSwitch(
    private val ctx: Context,
    private val settings: State<Prefs.Settings>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingSwitch(
            title = "مسح ملف التثبيت بعد التثبيت الناجح",
            subtitle = "لو متفعل، التطبيق يمسح ملف الـAPK اللي حمّله هو بس بعد ما النظام يأكد إن التثبيت تم، عشان يوفر مساحة. مقفول افتراضيًا — ملفاتك بتفضل محفوظة",
            checked = settings.value.autoClean,
            onChange = { with(Prefs) { ctx.autoClean = it } }
        )
    }
}
