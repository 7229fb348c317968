/*
 * Turns an item-key function into an index-key function over items.
 */
package com.taldaza.store.ui

class ItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
