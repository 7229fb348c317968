package com.taldaza.store.ui

import androidx.navigation.NavController
import com.taldaza.store.data.AppItem

/**
 * Item click callback for [SectionRow]: opens the app page of the clicked [AppItem].
 */
internal class NavigateToSectionApp(private val nav: NavController) : (AppItem) -> Unit {
    /**
     * Opens the app page for the clicked item's id. It captures no section, so one instance serves
     * every row.
     */
    override fun invoke(it: AppItem) = nav.navigate(Routes.app(it.id))
}
