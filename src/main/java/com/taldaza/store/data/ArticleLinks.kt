package com.taldaza.store.data

import java.net.URI

/**
 * Admits only https links to the site's own host (no subdomains, user info or explicit port),
 * excluding wp-admin, wp-json and wp-login paths.
 */
object ArticleLinks {
    /** Normalized "https://store.example<path>" for admitted links, null for all others. */
    fun normalize(raw: String): String? {
        // Malformed input throws URISyntaxException, which becomes null.
        return runCatching {
            val uri = URI(raw)
            if (uri.scheme != "https") return null
            val host = uri.host?.lowercase()
            if (host != "store.example") return null
            // URI.port is -1 only when absent, so any explicit port, even 443, is rejected.
            if (uri.userInfo != null || uri.port != -1) return null
            val path = uri.rawPath ?: ""
            // Query and fragment are dropped; an empty path becomes "/".
            val normalized = if (path.isEmpty()) "/" else path
            if (normalized.startsWith("/wp-admin") ||
                normalized.startsWith("/wp-json") ||
                normalized.startsWith("/wp-login")
            ) return null
            "https://store.example$normalized"
        }.getOrNull()
    }
}
