/*
 * Copies a loaded page's name into a Compose state so its readers recompose.
 */
package com.taldaza.store.ui

import androidx.compose.runtime.MutableState

import com.taldaza.store.data.AppPage

internal fun applyDeveloperName(
    first: AppPage,
    name: MutableState<String>,
) {
    name.value = first.name
}
