package com.taldaza.store.ui

/**
 * [key] callback for a [androidx.compose.foundation.lazy.LazyListScope.items] call.
 * Maps an index to its item's key; out-of-range indices throw.
 */
class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
