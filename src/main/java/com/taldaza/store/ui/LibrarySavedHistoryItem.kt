package com.taldaza.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.taldaza.store.data.Prefs
import kotlin.jvm.functions.Function2

/**
 * ⚠️ الـ APK متحمّل هنا محلياً بالفعل — نعرض بصمة SHA-256 المحفوظة
 * للملف اللي اتحمّل، مع تنبيه إن البصمة لوحدها مش دليل إن الملف آمن.
 */
internal class LibrarySavedHistoryItem(
    private val h: Prefs.HistoryEntry,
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
                    768235807, changed, -1,
                    "com.taldaza.store.ui.librarySavedItems.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MoreScreens.kt:120)"
                )
            }
            // The column's contents sit inside 10 dp of padding on every side.
            val modifier = Modifier.padding(Dp(10f))
            // Column مكتوب بالتفصيل: measure policy + عقدة layout قابلة لإعادة الاستخدام
            sourceInformationMarkerStart(
                composer, -483455358,
                "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo"
            )
            // With Top arrangement and Start alignment, the three texts stack top-down and
            // start-aligned.
            val measurePolicy: MeasurePolicy =
                columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            sourceInformationMarkerStart(
                composer, -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            // The key hash, locals and materialized modifier are captured before the node is
            // opened, then written onto it by the updater below.
            val keyHash = composer.compositeKeyHash
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(modifier)
            val constructor: () -> ComposeUiNode = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer, -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A node is constructed only while inserting. On recomposition the existing node is
            // reused and only its properties are updated.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is kept in the slot table. It is pushed to the node only when inserting
            // or when it differs from the stored value.
            if (composer.inserting || composer.rememberedValue() != keyHash) {
                composer.updateRememberedValue(keyHash)
                composer.apply(keyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            // Each Text fetches labelSmall on its own, and all three share that style.
            val labelSmall = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).labelSmall
            Text(
                "بصمة SHA-256 للملف اللي اتحمّل:",
                null, 0L, 0L, null, FontWeight.Bold, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                labelSmall, composer, 196614, 0, 65502,
            )
            // The hash is shown exactly as stored in h.sha256, with no formatting or validation
            // here.
            val sha256 = h.sha256
            val labelSmall1 = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).labelSmall
            Text(
                sha256,
                null,
                MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).onSurfaceVariant,
                0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                labelSmall1, composer, 0, 0, 65530,
            )
            val labelSmall2 = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).labelSmall
            Text(
                "دي البصمة المحسوبة للملف اللي نزّل على جهازك. تقدر تقارنها ببصمة منشورة من مصدر مستقل لو متوفرة. وجود البصمة لوحده مش دليل إن الملف آمن.",
                null,
                MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).onSurfaceVariant,
                0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                labelSmall2, composer, 6, 0, 65530,
            )
            // This closes the content marker opened before the texts and must come before endNode.
            // The three ends after endNode close the ReusableComposeNode, Layout and Column
            // markers in reverse order of opening.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
