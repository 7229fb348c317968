/*
 * Returns the content type of the item at an index; the result may be null.
 */
package com.taldaza.store.ui

class ItemTypeAt3<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
