/*
 * Reads the current search states and requests one page of results from Api.discovery. The device
 * SDK level is passed only when compatibility filtering is on; otherwise null is passed.
 */
package com.taldaza.store.ui

import android.os.Build

import androidx.compose.runtime.MutableState

import com.taldaza.store.data.Api
import com.taldaza.store.data.AppPage

internal suspend fun searchPage(
    page: Int,
    query: MutableState<String>,
    cat: MutableState<Int?>,
    order: MutableState<String>,
    maxMb: MutableState<Int?>,
    compatible: MutableState<Boolean>,
): AppPage = Api.discovery(
    query.value,
    cat.value,
    order.value,
    maxMb.value,
    if (compatible.value) Build.VERSION.SDK_INT else null,
    page,
)
