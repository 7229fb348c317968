package com.taldaza.store.data

import kotlinx.serialization.Serializable

/** Wrapper for a list of app version entries. */
@Serializable
data class VersionsResponse(
    val items: List<AppVersionEntry> = emptyList()
)
