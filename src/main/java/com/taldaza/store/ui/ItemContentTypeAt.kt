package com.taldaza.store.ui

/**
 * `contentType` callback for the same [androidx.compose.foundation.lazy.LazyListScope.items] call as [ItemKeyAt].
 * Maps an index to its item's content type, which may be null.
 */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
