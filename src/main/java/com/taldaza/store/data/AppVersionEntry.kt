/*
 * Serializable app version record; every field has a default, so missing keys still decode.
 */
package com.taldaza.store.data

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionEntry(
    val version: String = "",
    val date: String = "",
    val size: String = "",
    val url: String = "",
    val sha256: String = "",
    val provenance: String = "auto"
) {
    /**
     * Passes the stored url to VersionLinks.vetted; the result can be null.
     */
    fun vettedUrl(): String? = VersionLinks.vetted(url)
}
