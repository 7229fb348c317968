/*
 * Renders a category's name, with a check mark in front when the shared selection holds that
 * category's id.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taldaza.store.data.Category

class CategoryLabel(private val c: Category, private val cat: MutableState<Int?>) {

    @Composable
    operator fun RowScope.invoke() {
        Text((if (cat.value == c.id) "✓ " else "") + c.name)
    }
}
