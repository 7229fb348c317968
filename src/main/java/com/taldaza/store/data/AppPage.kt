package com.taldaza.store.data

import kotlinx.serialization.Serializable

/* Generic paged response holding a list of app items. */
@Serializable
data class AppPage(
    val page: Int = 1,
    val pages: Int = 0,
    val total: Int = 0,
    val items: List<AppItem> = emptyList(),
    val name: String = "",
    val slug: String = "",
    val count: Int = 0,
    val description: String = "",
)
