/*
 * Serializable download entry; every field has a default, so missing keys still decode, with type
 * falling back to APK.
 */
package com.taldaza.store.data

import kotlinx.serialization.Serializable

@Serializable
data class DownloadLink(
    val name: String = "",
    val url: String = "",
    val type: String = "APK",
    val size: String = "",
    val note: String = ""
)
