package com.taldaza.store.data

import kotlinx.serialization.Serializable

/** A themed collection of apps, as the site's /collections lists them. */
@Serializable
data class StoreCollection(val key: String = "", val title: String = "", val items: List<AppItem> = emptyList())
