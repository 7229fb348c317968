package com.taldaza.store.ui

import androidx.compose.runtime.MutableState

import com.taldaza.store.data.Api
import com.taldaza.store.data.CatalogPaging
import com.taldaza.store.data.PageRequest

/**
 * Догрузка следующей страницы «Все приложения» (режим "latest") для [request].
 * Результат применяется через [CatalogPaging.accept]; при ошибке состояние
 * обновляется через [CatalogPaging.reject].
 */
internal suspend fun homeScreenLoadMore(
    request: PageRequest,
    pager: MutableState<CatalogPaging>,
) {
    try {
        // Paging state is read after the request, so a reset made meanwhile turns it away. On
        // failure, state is read again, so reject works on the current value.
        val result = Api.apps("latest", request.page, request.root)
        val cur = homeScreenPaging(pager)
        homeScreenSetPaging(pager, cur.accept(request, result))
    } catch (e: Exception) {
        homeScreenSetPaging(pager, homeScreenPaging(pager).reject(request))
    }
}

internal fun homeScreenPaging(pager: MutableState<CatalogPaging>): CatalogPaging = pager.value

internal fun homeScreenSetPaging(pager: MutableState<CatalogPaging>, value: CatalogPaging) { pager.value = value }
