/*
 * Serializable home payload of sections and categories; either list decodes as empty when absent.
 */
package com.taldaza.store.data

import kotlinx.serialization.Serializable

@Serializable
data class Home(
    val sections: List<Section> = emptyList(),
    val categories: List<Category> = emptyList()
)
