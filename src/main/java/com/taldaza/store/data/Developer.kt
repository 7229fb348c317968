/*
 * Serializable developer name and slug, each defaulting when absent from decoded input.
 */
package com.taldaza.store.data

import kotlinx.serialization.Serializable

@Serializable
data class Developer(
    val name: String = "",
    val slug: String = "",
)
