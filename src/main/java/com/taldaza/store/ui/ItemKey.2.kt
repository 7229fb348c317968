package com.taldaza.store.ui

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must lie within items, or indexing throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
