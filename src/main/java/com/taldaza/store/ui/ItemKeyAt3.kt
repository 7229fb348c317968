/*
 * Returns the key of the item at an index, using the given key function.
 */
package com.taldaza.store.ui

class ItemKeyAt3<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
