package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController
import com.taldaza.store.data.AppItem

/**
 * Row content for one index of a lazy app list; index must be within items.
 */
class AppItemRow(private val items: List<AppItem>, private val nav: NavController) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 6 hold the scope state, 4 when changed and 2 when not, and are filled only if the
        // caller left them empty.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits 0x30 do the same for index: 32 changed, 16 unchanged.
        if ((dirty and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 2 + 16 + 128: scope and index unchanged, bit 0 clear and bit 128 set.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-1714509520)
            composer.startReplaceGroup(1884356510)
            // The open callback is rebuilt when nav or the item changes, so the row does not open
            // an earlier item.
            val invalid = composer.changedInstance(nav) or composer.changed(item)
            var open = composer.rememberedValue()
            if (invalid || open === Composer.Empty) {
                open = AppItemOpen(nav, item)
                composer.updateRememberedValue(open)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = open as Function0<Unit>
            composer.endReplaceGroup()
            AppRow(item, onOpen, null, composer, 0, 4)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
