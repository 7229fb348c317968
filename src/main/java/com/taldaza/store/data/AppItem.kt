/*
 * Describes one app listing decoded from JSON by kotlinx.serialization, with snake_case keys like
 * installed_version mapped to Kotlin properties.
 */
package com.taldaza.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to empty, zero, false or null
 * values.
 */
@Serializable
data class AppItem(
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
    @SerialName("installed_version") val installedVersion: String = "",
    @SerialName("has_update") val hasUpdate: Boolean = false,
)
