package com.taldaza.store.ui

import com.taldaza.store.install.Downloads

/** Drops a finished or failed task from the list. */
internal class TaskDismiss(
    private val task: Downloads.Task,
) : () -> Unit {
    override fun invoke() {
        Downloads.dismiss(task.appId)
    }
}
