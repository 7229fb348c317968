/*
 * Builds route strings, URI-encoding free-text parts so they stay one path or query segment.
 */
package com.taldaza.store.ui

import android.net.Uri

object Routes {
    fun app(id: Int) = "app/$id"
    fun dev(slug: String) = "dev/${Uri.encode(slug)}"
    fun list(order: String, cat: Int, title: String) =
        "list/$order/$cat/${Uri.encode(title)}"
    fun web(appId: Int, url: String) = "web/$appId?url=${Uri.encode(url)}"
}
