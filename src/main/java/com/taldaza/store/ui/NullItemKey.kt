package com.taldaza.store.ui

// Default per-item value for lazy list items when none is supplied.
internal val NullItemKey: (Any?) -> Any? = { null }
