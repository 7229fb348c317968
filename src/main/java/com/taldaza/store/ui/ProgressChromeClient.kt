/*
 * Passes WebView load progress into a Compose float state as a fraction from 0 to 1.
 */
package com.taldaza.store.ui

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableFloatState

internal class ProgressChromeClient(
    private val progress: MutableFloatState,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // The WebView reports a percentage, so 45 becomes 0.45f.
        progress.floatValue = newProgress / 100f
    }
}
