package com.taldaza.store.data

import kotlinx.serialization.Serializable

/** Response of the batch update check: apps checked, updates found, and the updated apps. */
@Serializable
data class UpdatesResponse(
    val checked: Int = 0,
    val found: Int = 0,
    val apps: List<AppItem> = emptyList()
)
