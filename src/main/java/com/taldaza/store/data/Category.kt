/*
 * Serializable category record whose fields all have defaults, so missing keys still decode.
 */
package com.taldaza.store.data

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val count: Int = 0,
    val parent: Int = 0,
)
