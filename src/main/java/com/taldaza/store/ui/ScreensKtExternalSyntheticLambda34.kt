package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.navigation.NavController

import com.taldaza.store.data.Home

// Recompose callback that re-runs the home content with the captured arguments.
class ScreensKtExternalSyntheticLambda34(
    val navController: NavController,
    val home: Home,
    val firstItems: List<*>,
    val secondItems: List<*>,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val firstCallback: () -> Unit,
    val thirdItems: List<*>,
    val selectedIndex: Int?,
    val onSelect: (Int?) -> Unit,
    val fourthFlag: Boolean,
    val secondCallback: () -> Unit,
    val fifthFlag: Boolean,
    val listState: LazyListState,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Runs with the Composer and changed-flags Int as the two arguments; any other argument types
     * fail the casts with ClassCastException.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        // Passes every captured value back unchanged, so each re-run gets the same arguments as
        // the first call.
        return recomposeHomeTabbedContent(
            navController, home, firstItems, secondItems, firstFlag, secondFlag, thirdFlag, firstCallback,
            thirdItems, selectedIndex, onSelect, fourthFlag, secondCallback, fifthFlag, listState, changed,
            changed1, defaults, o as Composer, o1 as Int
        )
    }
}
