/*
 * Suspends to fetch one numbered page for a developer slug through Api.
 */
package com.taldaza.store.ui

import com.taldaza.store.data.Api
import com.taldaza.store.data.AppPage

internal suspend fun loadDeveloper(slug: String, page: Int): AppPage = Api.developer(slug, page)
