package com.taldaza.store.ui

// Default per-item value for lazy list items when none is supplied.
/** Callback that yields `null` for every item of the sections `items` call. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and gives the same null for every item.
     */
    override fun invoke(app: Any?) = null
}
