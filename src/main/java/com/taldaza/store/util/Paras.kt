/*
 * Pulls the leading HTML paragraphs out of a string with a regex to make a short excerpt.
 */
package com.taldaza.store.util

object Paras {
    /**
     * The i flag ignores case and the s flag lets the dot match newlines; the lazy .*? ends each
     * match at the nearest </p>.
     */
    private val re = Regex("""(?is)<p\b[^>]*>.*?</p>""")

    /** Returns up to [count] leading <p>…</p> paragraphs of [html], joined by newlines.
     * Returns "" for a blank string or a non-positive count, and the whole string if there are no <p> tags. */
    fun firstParagraphs(html: String, count: Int = 3): String {
        if (count <= 0 || html.isBlank()) return ""
        // take(count) on the lazy sequence stops the regex scan after count matches.
        val matches = re.findAll(html).take(count).toList()
        if (matches.isEmpty()) return html
        return matches.joinToString("\n") { it.value }
    }
}
