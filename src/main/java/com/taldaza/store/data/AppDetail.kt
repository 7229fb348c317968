/*
 * Describes one app's full record as decoded from JSON by kotlinx.serialization, nesting
 * developer, category, download links and related app items.
 */
package com.taldaza.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes to empty strings, zero, null
 * or empty lists. SerialName maps snake_case keys and the keyword package onto Kotlin names.
 */
@Serializable
data class AppDetail(
    val id: Int = 0,
    val title: String = "",
    @SerialName("package") val pkg: String = "",
    val icon: String = "",
    val version: String = "",
    val size: String = "",
    val rating: Float = 0f,
    val developer: Developer? = null,
    val category: Category? = null,
    val updated: String = "",
    val url: String = "",
    @SerialName("download_page") val downloadPage: String = "",
    val cover: String = "",
    val screenshots: List<String> = emptyList(),
    @SerialName("ratings_count") val ratingsCount: Long = 0,
    val installs: String = "",
    val requires: String = "",
    val genre: String = "",
    @SerialName("updated_text") val updatedText: String = "",
    @SerialName("whats_new") val whatsNew: String = "",
    val playstore: String = "",
    val description: String = "",
    val downloads: List<DownloadLink> = emptyList(),
    val related: List<AppItem> = emptyList()
)
