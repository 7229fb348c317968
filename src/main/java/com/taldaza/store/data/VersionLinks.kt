package com.taldaza.store.data

import java.net.URI

/**
 * Vetting for version-download hrefs received from the backend.
 */

object VersionLinks {

    /**
     * Returns the href re-serialized via [java.net.URI.toASCIIString] when it is HTTPS, has a
     * non-blank host, carries no userinfo and has no ".." in its raw path; otherwise null.
     */
    fun vetted(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty() || s.length > 2048) return null
        // Malformed hrefs make URI throw; runCatching turns that into null instead of letting it
        // propagate.
        val u = runCatching { URI(s) }.getOrNull() ?: return null
        if (u.scheme?.lowercase() != "https") return null
        if (u.host.isNullOrBlank()) return null
        if (u.userInfo != null) return null
        if (u.rawPath != null && u.rawPath.contains("..")) return null
        // Non-ASCII characters come back percent-encoded, e.g. "é" as "%C3%A9".
        return u.toASCIIString()
    }
}
