/*
 * Runs a download page inside a WebView that AndroidView's factory builds once and stores in
 * `web`, so back, reload and resume can reach it. Two clients report back into `canGoBack` and
 * `progress`, and the screen's bar and back handling read those states. When the page starts a
 * download, the listener hands the enqueue and leaving the screen to gate.run as one block. The
 * request carries the page's headers and cookies. Details of the app come from AppCache and may be
 * null, so the title falls back to a guessed file name and the package and icon fall back to empty
 * strings.
 */
package com.taldaza.store.ui

import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import com.taldaza.store.install.Downloads

/**
 * A download page in a WebView: a file it starts goes to Downloads with the page's user agent,
 * cookies, referer, content disposition and MIME type, then the app's page shows its progress.
 */
@Composable
fun WebDownloadScreen(nav: NavController, appId: Int, url: String) {
    val ctx = LocalContext.current
    // This is null until the factory runs, so every use goes through ?.
    val web = remember { mutableStateOf<WebView?>(null) }
    val canGoBack = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    val gate = rememberInstallGate()
    // This may be null; the title, package and icon below all have fallbacks.
    val app = AppCache.get(appId)
    DisposableEffect(Unit) { WebViewDisposable(web) }
    LifecycleResumeEffect(Unit) {
        // Before the factory has run this does nothing.
        web.value?.onResume()
        PauseOrDisposeResult()
    }
    // Back steps back in the page while it can, then leaves the screen.
    val back = { if (canGoBack.value) web.value?.goBack() else nav.popBackStack(); Unit }
    BackHandler(onBack = back)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(app?.title ?: "صفحة التحميل", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
                actions = { WebReloadButton(web) },
            )
        },
        contentWindowInsets = NoInsets,
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The bar disappears once loading reaches 1f; at 0.4 it shows 40%.
            if (progress.floatValue < 1f) LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = CanGoBackWebViewClient(canGoBack)
                        webChromeClient = ProgressChromeClient(progress)
                        // The fifth argument, the content length, is not used.
                        setDownloadListener { fileUrl, userAgent, contentDisposition, mimeType, _ ->
                            gate.run {
                                Downloads.enqueue(
                                    ctx, fileUrl, appId, app?.title ?: URLUtil.guessFileName(fileUrl, contentDisposition, mimeType),
                                    app?.pkg.orEmpty(), app?.icon.orEmpty(),
                                    userAgent = userAgent,
                                    cookies = CookieManager.getInstance().getCookie(fileUrl),
                                    referer = this.url,
                                    contentDisposition = contentDisposition,
                                    mime = mimeType,
                                )
                                // The screen leaves right after the enqueue, inside the same gated
                                // block.
                                nav.popBackStack()
                            }
                        }
                        // The WebView is stored before loading, so back and reload work during the
                        // first load.
                        web.value = this
                        // The URL loads only here, in the factory, so recomposition does not
                        // reload the page.
                        loadUrl(url)
                    }
                },
            )
        }
    }
}
