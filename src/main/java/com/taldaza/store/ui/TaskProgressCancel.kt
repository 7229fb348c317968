package com.taldaza.store.ui

import android.content.Context
import com.taldaza.store.install.Downloads

/** Cancels the running (or night-scheduled) download of the task. */
internal class TaskProgressCancel(
    private val ctx: Context,
    private val task: Downloads.Task,
) : () -> Unit {
    override fun invoke() {
        Downloads.cancel(ctx, task.appId)
    }
}
