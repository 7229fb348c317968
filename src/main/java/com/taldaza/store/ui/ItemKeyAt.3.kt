package com.taldaza.store.ui

class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    /**
     * Maps an index to the item's key; an out-of-range index throws.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
