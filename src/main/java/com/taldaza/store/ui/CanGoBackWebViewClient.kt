/*
 * Keeps the WebView on http and https pages only, and after every history update copies the view's
 * back-navigation flag into a shared Compose state so the UI can react.
 */
package com.taldaza.store.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class CanGoBackWebViewClient(
    private val canGoBack: MutableState<Boolean>,
) : WebViewClient() {

    // Only http(s) pages load in the WebView; any other scheme is blocked.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme?.lowercase()
        // Returning true stops the WebView from loading, so a missing scheme (null) or a scheme
        // such as mailto is blocked.
        return scheme != "http" && scheme != "https"
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        canGoBack.value = view.canGoBack()
    }
}
