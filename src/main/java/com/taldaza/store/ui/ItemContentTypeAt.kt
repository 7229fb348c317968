package com.taldaza.store.ui

/**
 * Maps an index to its item's content type, which may be null.
 */
internal fun ItemContentTypeAt(contentType: (Any) -> Any?, items: List<Any>) = { index: Int -> contentType(items[index]) }
