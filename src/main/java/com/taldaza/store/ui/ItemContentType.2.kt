package com.taldaza.store.ui

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must lie within items, or indexing throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
