/*
 * Holds one comment decoded by kotlinx.serialization; every property has a default, so missing
 * JSON keys still decode.
 */
package com.taldaza.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key author_name fills authorName, and the other keys match their property names.
 */
@Serializable
data class AppComment(
    val id: Int = 0,
    @SerialName("author_name") val authorName: String = "",
    val date: String = "",
    val status: String = "",
    val content: WpRendered = WpRendered()
)
