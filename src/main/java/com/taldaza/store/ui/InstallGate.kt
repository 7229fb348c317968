package com.taldaza.store.ui

import android.content.Context

import androidx.compose.runtime.MutableState

/** يتأكد من إذن "تثبيت التطبيقات" قبل تنفيذ الإجراء، وإلا يعرض التنبيه. */
class InstallGate(private val ctx: Context, private val show: MutableState<Boolean>) {
    fun run(block: () -> Unit) {
        // Without the permission the block is dropped, not queued; only the prompt flag is set.
        if (canInstall(ctx)) block() else show.value = true
    }
}
