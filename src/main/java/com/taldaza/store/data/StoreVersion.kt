package com.taldaza.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The store app's own current release, as the site's /store-version gives it. */
@Serializable
data class StoreVersion(
    val version: String = "",
    @SerialName("version_code") val versionCode: Int = 0,
    val url: String = "",
)
