package com.taldaza.store.ui

/** Callback that yields `null` for every item. */
object NullSectionKey : (Any) -> Any? {
    /**
     * Ignores its argument and gives the same null for every item.
     */
    override fun invoke(app: Any) = null
}
