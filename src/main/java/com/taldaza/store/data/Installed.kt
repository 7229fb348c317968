/*
 * Plain installed-entry record with no serialization and no defaults, so every field must be
 * supplied.
 */
package com.taldaza.store.data

data class Installed(
    val pkg: String,
    val label: String,
    val versionName: String,
    val versionCode: Long
)
