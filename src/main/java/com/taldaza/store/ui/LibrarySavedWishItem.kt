package com.taldaza.store.ui

import android.content.Context
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.taldaza.store.data.Prefs
import kotlin.jvm.functions.Function2

/**
 * زر إزالة التطبيق من المفضلة.
 */
internal class LibrarySavedWishItem(
    private val ctx: Context,
    private val w: Prefs.WishEntry,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped only when the changed bits report nothing new and the composer
        // allows skipping.
        if ((((changed and 3) != 2) || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -815443229, changed, -1,
                    "com.taldaza.store.ui.librarySavedItems.<anonymous>.<anonymous> (MoreScreens.kt:83)"
                )
            }
            composer.startReplaceGroup(418297085)
            // This uses `or` rather than `||` so both checks always run. Each check records its
            // current value, and short-circuiting would leave w unrecorded whenever ctx changed.
            val invalid = composer.changedInstance(ctx) or composer.changed(w)
            // الـ action بتتحفظ وما بتتعملش من جديد إلا لو ctx أو w اتغيّروا
            var onClick = composer.rememberedValue()
            // A new RemoveWishlistAction is stored on first composition or when ctx or w changes.
            // Otherwise the remembered one is reused.
            if (invalid || onClick === Composer.Empty) {
                onClick = RemoveWishlistAction(ctx, w)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            IconButton(
                onClick as () -> Unit,
                null,
                false,
                null,
                null,
                `ComposableSingletons$MoreScreensKt`.`lambda-3`,
                composer,
                196608,
                30,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
