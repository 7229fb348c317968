package com.taldaza.store.data

import kotlinx.serialization.Serializable

/** Shape e `{ rendered: "..." }`. */
@Serializable
data class WpRendered(val rendered: String = "")
