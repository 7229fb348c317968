/*
 * Sends a report for an app using the current reason and note, then shows the outcome in a toast.
 */
package com.taldaza.store.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taldaza.store.data.Api
import com.taldaza.store.data.ApiErrors
import com.taldaza.store.data.AppDetail

internal suspend fun submitReport(
    app: AppDetail,
    ctx: Context,
    reason: MutableState<String>,
    note: MutableState<String>,
    open: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        Api.report(app, reason.value, note.value)
        // Only a successful send clears the note and closes the dialog, and a failure leaves both
        // unchanged.
        note.value = ""
        open.value = false
        Toast.makeText(ctx, "بلاغك وصل لإدارة الموقع", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, ApiErrors.message(e), Toast.LENGTH_LONG).show()
    }
    // This runs after a success or a caught exception, so busy is reset in both cases.
    busy.value = false
}
