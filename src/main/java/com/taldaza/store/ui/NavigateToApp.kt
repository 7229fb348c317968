package com.taldaza.store.ui

import androidx.navigation.NavController
import com.taldaza.store.data.AppItem

/**
 * Click callback that opens the app page of the clicked [AppItem].
 */
internal class NavigateToApp(private val nav: NavController) : (AppItem) -> Unit {
    /**
     * Opens the app page for the clicked item's id; the item must carry a valid id.
     */
    override fun invoke(it: AppItem) = nav.navigate(Routes.app(it.id))
}
