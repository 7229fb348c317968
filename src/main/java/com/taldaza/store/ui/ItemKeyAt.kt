package com.taldaza.store.ui

/**
 * Maps an index to its item's key; out-of-range indices throw.
 */
internal fun ItemKeyAt(key: (Any) -> Any, items: List<Any>) = { index: Int -> key(items[index]) }
