package com.taldaza.store.ui

import androidx.navigation.NavController
import com.taldaza.store.install.Downloads

/** Opens the app page of the download task. */
internal class TaskOpen(
    private val task: Downloads.Task,
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.app(task.appId))
    }
}
