package com.taldaza.store.ui

/**
 * Maps a list index to the content type of the item at that index; the index must be within items.
 */
class ItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
