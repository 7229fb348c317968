/*
 * Wraps navigation to the route Routes.app builds from the item's id as a no-argument callable.
 */
package com.taldaza.store.ui

import androidx.navigation.NavController
import com.taldaza.store.data.AppItem

internal class OpenAppAction(
    private val nav: NavController,
    private val item: AppItem
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.app(item.id))
    }
}
