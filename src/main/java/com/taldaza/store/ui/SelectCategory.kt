/*
 * A click handler that stores the given category's id as the shared selection.
 */
package com.taldaza.store.ui

import androidx.compose.runtime.MutableState
import com.taldaza.store.data.Category

class SelectCategory(private val c: Category, private val cat: MutableState<Int?>) : () -> Unit {

    override fun invoke() {
        cat.value = c.id
    }
}
