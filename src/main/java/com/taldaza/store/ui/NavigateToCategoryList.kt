/*
 * Returns a click handler that opens the "updated" list route with the given category's id and
 * name.
 */
package com.taldaza.store.ui

import androidx.navigation.NavController
import com.taldaza.store.data.Category

internal fun NavigateToCategoryList(nav: NavController, category: Category): () -> Unit = { nav.navigate(Routes.list("updated", category.id, category.name)) }
