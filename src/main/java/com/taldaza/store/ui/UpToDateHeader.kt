package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.taldaza.store.data.AppItem

/**
 * Lazy-list item content that shows a header with how many apps are in upToDate.
 */
internal class UpToDateHeader(private val upToDate: List<AppItem>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips when changed masked by 0x11 equals 16 and the composer allows it; the header then
        // keeps its last count.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1406665590,
                    changed,
                    -1,
                    "com.taldaza.store.ui.MyAppsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Screens.kt:1024)"
                )
            }
            Header("متثبتة ومحدّثة (${upToDate.size})", composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
