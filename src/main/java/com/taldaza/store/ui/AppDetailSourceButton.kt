/*
 * Draws a text button with horizontal padding that opens the app's source page. On each click it
 * passes the given Context and the app's url to openInBrowser, using the AppDetail supplied at
 * construction.
 */
package com.taldaza.store.ui

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taldaza.store.data.AppDetail

class AppDetailSourceButton(private val ctx: Context, private val app: AppDetail) {
    @Composable
    fun Content() {
        TextButton(onClick = { openInBrowser(ctx, app.url) }, modifier = Modifier.padding(horizontal = 8.dp), content = {
            Text("فتح صفحة المصدر")
        })
    }
}
