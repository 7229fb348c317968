package com.taldaza.store.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Nothing needs releasing when the screen pauses or leaves composition.
internal fun LifecycleResumePauseEffectScope.PauseOrDisposeResult(): LifecyclePauseOrDisposeEffectResult = onPauseOrDispose {
    }
