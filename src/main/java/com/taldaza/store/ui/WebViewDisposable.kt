/*
 * Disposal result for a Compose effect; it stops loading and then destroys the WebView held in the
 * shared state, if there is one.
 */
package com.taldaza.store.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposable(
    private val web: MutableState<WebView?>,
) : DisposableEffectResult {

    override fun dispose() {
        web.value?.apply {
            stopLoading()
            destroy()
        }
    }
}
