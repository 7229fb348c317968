package com.taldaza.store.ui

/** `contentType` callback for the same [androidx.compose.foundation.lazy.LazyListScope.items] call as [SectionKeyAt]. */
class SectionContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
