package com.taldaza.store.data

/** A request for [page] under [root]; [generation] tells successive loads apart. */
data class PageRequest(val root: Int, val page: Int, val generation: Int)
