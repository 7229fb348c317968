/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package com.taldaza.store.ui

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
