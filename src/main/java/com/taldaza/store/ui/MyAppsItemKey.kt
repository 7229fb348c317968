/*
 * A key provider that returns null for every list index.
 */
package com.taldaza.store.ui

object MyAppsItemKey : (Int) -> Any? {
    override fun invoke(index: Int) = null
}
