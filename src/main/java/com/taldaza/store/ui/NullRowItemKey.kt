package com.taldaza.store.ui

/** Callback that yields `null` for every item of the app rows `items` call. */
object NullRowItemKey : (Any) -> Any? {
    /**
     * Ignores its argument and gives the same null for every row.
     */
    override fun invoke(section: Any) = null
}
