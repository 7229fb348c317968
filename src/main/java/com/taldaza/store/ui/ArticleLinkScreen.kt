package com.taldaza.store.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController
import com.taldaza.store.data.Api
import com.taldaza.store.data.ApiErrors

/** Resolves an article link to its app, then shows the app's page in place of this one. */
@Composable
fun ArticleLinkScreen(nav: NavController, url: String) {
    val (s, reload) = rememberLoad(url) { Api.resolve(url) }
    if (s is Load.Ok) LaunchedEffect(s) {
        AppCache.put(s.value)
        nav.navigate(Routes.app(s.value.id)) { popUpTo("article?url={url}") { inclusive = true } }
    }
    if (s is Load.Err) ErrorBox(ApiErrors.message(s.error), onRetry = reload) else Loading()
}
