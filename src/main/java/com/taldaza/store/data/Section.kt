/*
 * A serializable titled group of app items under a key.
 */
package com.taldaza.store.data

import kotlinx.serialization.Serializable

@Serializable
data class Section(val key: String = "", val title: String = "", val items: List<AppItem> = emptyList())
