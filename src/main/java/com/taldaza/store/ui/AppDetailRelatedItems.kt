/*
 * Shows a "similar apps" section built from the app's related list, followed by 16dp of space.
 * Tapping an entry navigates to the app route for that entry's id.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.taldaza.store.data.AppDetail

class AppDetailRelatedItems(private val app: AppDetail, private val nav: NavController) {
    @Composable
    fun Content() {
         SectionRow("تطبيقات مشابهة", app.related, null) { nav.navigate(Routes.app(it.id)) }
         Spacer(Modifier.height(16.dp))
    }
}
