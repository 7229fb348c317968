/*
 * Draws a home-list element as a SectionRow, with its apps filtered through homeContentVisible and
 * callbacks for the section's list and for app pages.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.taldaza.store.data.Home
import com.taldaza.store.data.Section

/** Renders one section row of the home list. */
class SectionRowItem(
    private val items: List<Any>,
    private val root: Int?,
    private val nav: NavController,
    private val home: Home,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any other element type throws ClassCastException.
        val s = items[index] as Section
        val appsForRow = homeContentVisible(root, home, s.items)
        // While root is null, this callback does nothing when tapped.
        val onMore = remember(root, nav, s) {
            NavigateToSectionList(root, nav, s)
        }
        val onClickApp = remember(nav) { NavigateToSectionApp(nav) }
        SectionRow(s.title, appsForRow, onMore, onClickApp)
    }
}
