/*
 * Posts a trimmed guest comment through Api and reports the result in a Toast. The caller's states
 * change as side effects: body clears on success, the reload counter is bumped only when the
 * status is "approved", and busy is reset.
 */
package com.taldaza.store.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldaza.store.data.Api
import com.taldaza.store.data.ApiErrors

/** Submit a comment as the guest name/email, then refresh the list once it is approved. */
internal suspend fun submitComment(
    appId: Int,
    ctx: Context,
    name: MutableState<String>,
    email: MutableState<String>,
    body: MutableState<String>,
    reload: MutableIntState,
    busy: MutableState<Boolean>,
) {
    try {
        val res = Api.postComment(
            appId,
            name.value.trim(),
            email.value.trim(),
            body.value.trim(),
        )
        // Cleared only after the post returns, so a failed send keeps the typed text.
        body.value = ""
        if (res.status == "approved") {
            Toast.makeText(ctx, "تعليقك اتنشر ✓", Toast.LENGTH_SHORT).show()
            reload.intValue++
        } else {
            Toast.makeText(ctx, "تعليقك وصل للموقع وهيظهر بعد المراجعة", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(ctx, ApiErrors.message(e), Toast.LENGTH_LONG).show()
    }
    // Outside the try, so busy resets after success or any caught exception.
    busy.value = false
}
