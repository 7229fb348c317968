package com.taldaza.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Rating value and number of ratings. */
@Serializable
data class RateResult(
    val rating: Float = 0f,
    @SerialName("ratings_count") val ratingsCount: Long = 0,
)
