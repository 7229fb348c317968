package com.taldaza.store.ui

import androidx.navigation.NavController
import com.taldaza.store.data.Section

/**
 * Callback passed to [SectionRow] that opens the list route of [section]
 * under the [root] category. Does nothing while [root] is null.
 */
internal class NavigateToSectionList(
    private val root: Int?, private val nav: NavController, private val section: Section
) : () -> Unit {
    /**
     * With a null root the tap is ignored. `?: Unit` gives that branch the same Unit result as
     * navigating.
     */
    override fun invoke() =
        root?.let { nav.navigate(Routes.list(section.key, it, section.title)) } ?: Unit
}
