package com.taldaza.store.ui

/** [key] callback for a [androidx.compose.foundation.lazy.LazyListScope.items] call. */
class SectionKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
