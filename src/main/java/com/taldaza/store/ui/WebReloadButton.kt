/*
 * Icon button that reloads whichever WebView the shared state holds at click time. A click does
 * nothing when the state holds no view.
 */
package com.taldaza.store.ui

import android.webkit.WebView

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun WebReloadButton(web: MutableState<WebView?>) {
    // The trailing Unit gives the lambda the type () -> Unit, because the safe call alone would
    // yield Unit?.
    val reload = remember { { web.value?.reload(); Unit } }
    IconButton(onClick = reload) {
        ReloadIcon()
    }
}

@Composable
private fun ReloadIcon() {
    Icon(Icons.Default.Refresh, contentDescription = "إعادة تحميل الصفحة")
}
