/*
 * Click action as an object: invoking it passes the stored item to onOpen.
 */
package com.taldaza.store.ui

import com.taldaza.store.data.AppItem

internal class OpenItemAction(val onOpen: (AppItem) -> Unit, val item: AppItem) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
