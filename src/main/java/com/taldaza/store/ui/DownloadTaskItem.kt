package com.taldaza.store.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.taldaza.store.install.Downloads

/**
 * Row for one download task: icon, title and progress with cancel, plus a dismiss button once the
 * task is DONE or FAILED.
 */
class DownloadTaskItem(
    private val items: List<Downloads.Task>,
    private val nav: NavController,
    private val ctx: Context
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 6 record whether scope changed, 4 if it did and 2 if not, set only when the caller
        // left them empty.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits 0x30 record the index state the same way: 32 changed, 16 unchanged.
        if ((dirty and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 2 + 16 + 128: scope and index both unchanged, bit 0 clear and bit 128 set by the
        // caller.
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
            // index must be within items; a shorter list throws here.
            val task = items[index]
            composer.startReplaceGroup(-1717638412)
            val modifier = Modifier.fillMaxWidth()
            composer.startReplaceGroup(1884255410)
            // The open callback is rebuilt whenever the task or the nav instance changes.
            val invalid = composer.changed(task) or composer.changedInstance(nav)
            var open = composer.rememberedValue()
            if (invalid || open === Composer.Empty) {
                open = TaskOpen(task, nav)
                composer.updateRememberedValue(open)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = open as Function0<Unit>
            composer.endReplaceGroup()
            // Padding is applied after clickable, so the 16 by 10 dp margin around the content is
            // part of the full-width click target.
            val clickableModifier = modifier.clickable(onClick = onOpen)
            val modifier1 = clickableModifier.padding(16.dp, 10.dp)
            val centerVertically = Alignment.CenterVertically
            sourceInformationMarkerStart(
                composer,
                693286680,
                "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo"
            )
            val policy = rowMeasurePolicy(
                Arrangement.Start,
                centerVertically,
                composer,
                48
            )
            sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            val currentCompositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val modifier2 = composer.materializeModifier(modifier1)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            // The node tree must be driven by an Applier; otherwise invalidApplier is called
            // before any node work.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A node is created only while inserting; on recomposition the existing node is reused
            // and only its properties are set.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is pushed only on insert or when it differs from the remembered value,
            // avoiding a node update on every pass.
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                composer.updateRememberedValue(currentCompositeKeyHash)
                composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
            }
            updater.set(modifier2, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val scope1: RowScope = RowScopeInstance
            AppIcon(task.icon, 44, composer, 48, 0)
            Spacer(Modifier.width(12.dp), composer, 6)
            // weight(1f) lets the column take the remaining width, keeping the dismiss button at
            // the row's end.
            val modifier3 = with(scope1) { Modifier.weight(1.0f) }
            sourceInformationMarkerStart(
                composer,
                -483455358,
                "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo"
            )
            // The text column nests its own node inside the row, opened and closed with the same
            // steps as the row.
            val policy1 = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            val currentCompositeKeyHash1 = composer.compoundKeyHash
            val currentCompositionLocalMap1 = composer.currentCompositionLocalMap
            val modifier4 = composer.materializeModifier(modifier3)
            val constructor1 = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor1)
            } else {
                composer.useNode()
            }
            val updater1 = Updater<ComposeUiNode>(composer)
            updater1.set(policy1, ComposeUiNode.SetMeasurePolicy)
            updater1.set(currentCompositionLocalMap1, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash1 = ComposeUiNode.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash1) {
                composer.updateRememberedValue(currentCompositeKeyHash1)
                composer.apply(currentCompositeKeyHash1, setCompositeKeyHash1)
            }
            updater1.set(modifier4, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            val scope2: ColumnScope = ColumnScopeInstance
            // The title stays on one line without wrapping, in the titleSmall style.
            Text(
                task.title,
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                1,
                0,
                null,
                MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).titleSmall,
                composer,
                0,
                3072,
                57342
            )
            composer.startReplaceGroup(272480604)
            // The cancel callback depends on both ctx and task and is rebuilt when either changes,
            // so it targets the task shown.
            val invalidCancel = composer.changedInstance(ctx) or composer.changed(task)
            var cancel = composer.rememberedValue()
            if (invalidCancel || cancel === Composer.Empty) {
                cancel = TaskProgressCancel(ctx, task)
                composer.updateRememberedValue(cancel)
            }
            @Suppress("UNCHECKED_CAST")
            val onCancel = cancel as Function0<Unit>
            composer.endReplaceGroup()
            TaskProgress(task, onCancel, composer, 0, 0)
            // Ends the column content marker, then the node, then the ReusableComposeNode, Layout
            // and Column markers, the reverse of their opening; each start needs its matching end.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // This group wraps the conditional so the slots keep the same shape whether or not the
            // button is shown.
            composer.startReplaceGroup(-263306461)
            // Dismiss is offered only for DONE or FAILED; a running task can only be cancelled
            // through TaskProgress.
            if (task.state == Downloads.State.DONE || task.state == Downloads.State.FAILED) {
                composer.startReplaceGroup(-263302631)
                // Only task is checked, since TaskDismiss is built from the task alone.
                val changedTask = composer.changed(task)
                var dismiss = composer.rememberedValue()
                if (changedTask || dismiss === Composer.Empty) {
                    dismiss = TaskDismiss(task)
                    composer.updateRememberedValue(dismiss)
                }
                @Suppress("UNCHECKED_CAST")
                val onDismiss = dismiss as Function0<Unit>
                composer.endReplaceGroup()
                TextButton(onDismiss, null, false, null, null, null, null, null, null, `ComposableSingletons$ScreensKt`.`lambda-34`, composer, 805306368, 510)
            }
            composer.endReplaceGroup()
            // Closes the row in the same reverse order, then the item group opened for this task.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
