/*
 * Checks the pure rules behind the app page without any screen or stub site: dotted-version
 * comparison, download-link vetting, article-link normalization, Android-version mapping with its
 * user message, and leading-paragraph extraction. Each test passes fixed inputs straight to a
 * helper object and compares the results with expected values.
 */
package com.taldaza.store.ui

import com.taldaza.store.data.ArticleLinks
import com.taldaza.store.data.InstalledApps
import com.taldaza.store.data.VersionLinks
import com.taldaza.store.util.Compat
import com.taldaza.store.util.Paras
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules beneath the app page. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    @Test
    fun isNewerComparesDottedNumbers() {
        // Each key is a (first, second) pair for isNewer, and the value is the expected answer.
        // "3.10" beats "3.9", so parts compare as numbers, not as text. "1.0" against "1.0.0" is
        // not newer, so missing trailing parts behave as equal. "v2.0 beta" still wins, while
        // "abc" or an empty side gives false.
        val cases = mapOf(
            ("3.2.1" to "3.1.9") to true, ("3.10" to "3.9") to true, ("1.0.1" to "1.0") to true,
            ("3.2.1" to "3.2.1") to false, ("1.0" to "1.0.0") to false, ("2.0" to "10.0") to false,
            ("v2.0 beta" to "1.9") to true, ("abc" to "1.0") to false, ("2.0" to "") to false,
        )
        // The pair's text is the assertion message, so a failure names the exact case.
        cases.forEach { (pair, newer) -> assertEquals(pair.toString(), newer, InstalledApps.isNewer(pair.first, pair.second)) }
    }

    @Test
    fun vettedAdmitsOnlyPlainHttpsLinks() {
        // Surrounding spaces are trimmed, and a non-ASCII path character comes back
        // percent-encoded as UTF-8, so é becomes %C3%A9.
        assertEquals("https://cdn.example/a/b.apk", VersionLinks.vetted("  https://cdn.example/a/b.apk "))
        assertEquals("https://cdn.example/%C3%A9.apk", VersionLinks.vetted("https://cdn.example/é.apk"))
        // Every one of these must give null: empty text, plain http, user info, an empty host, a
        // dot-dot segment, a raw space and a link over 2100 characters. The input doubles as the
        // failure message.
        listOf("", "http://cdn.example/a.apk", "https://u:p@cdn.example/a.apk", "https:///a.apk",
            "https://cdn.example/a/../b.apk", "https://cdn.example/a b.apk", "https://cdn.example/" + "a".repeat(2100),
        ).forEach { assertEquals(it, null, VersionLinks.vetted(it)) }
    }

    @Test
    fun normalizeKeepsOnlyTheSitesOwnArticles() {
        // Query and fragment are dropped, and the path keeps its trailing slash.
        assertEquals("https://store.example/nakhla-notes/", ArticleLinks.normalize("https://store.example/nakhla-notes/?utm=1#top"))
        // The host is folded to lower case.
        assertEquals("https://store.example/x/", ArticleLinks.normalize("https://STORE.example/x/"))
        // A bare origin gains the root path.
        assertEquals("https://store.example/", ArticleLinks.normalize("https://store.example"))
        // Rejected: non-https, a www or other host, an explicit port (even the default 443), user
        // info, the admin, JSON API and login paths, and text that is no link.
        listOf("http://store.example/x/", "https://www.store.example/x/", "https://store.example:443/x/",
            "https://u@store.example/x/", "https://store.example/wp-admin/", "https://store.example/wp-json/store/v1/home",
            "https://store.example/wp-login.php", "https://other.example/x/", "not a link",
        ).forEach { assertEquals(it, null, ArticleLinks.normalize(it)) }
    }

    @Test
    fun compatMapsAndroidVersionsAndExplains() {
        // "4.4 and up" is expected to map to 21, the same as 5.0, while 3.0, 17 and "Varies" have
        // no level and give null.
        val sdk = mapOf("4.4 and up" to 21, "5.0 and up" to 21, "5.1" to 22, "7.1.1" to 25, "8.0" to 26,
            "8.1" to 27, "12" to 31, "13 and up" to 33, "16" to 36, "3.0" to null, "17" to null, "Varies" to null)
        sdk.forEach { (s, n) -> assertEquals(s, n, Compat.requiresToSdk(s)) }
        // Known levels give the release name (32 is 12L, 35 is 15). Levels outside the table, both
        // below (19) and above (37), fall back to "API n".
        assertEquals(listOf("12L", "15", "API 19", "API 37"), listOf(32, 35, 19, 37).map(Compat::sdkToName))
        // No ABIs are given, so only the SDK comparison shapes the message.
        fun msg(min: Int?, device: Int) = Compat.Result(minSdk = min, deviceSdk = device, deviceAbis = emptyList()).message()
        assertEquals("متوافق مع جهازك (أندرويد 7.0)", msg(24, 24))
        // A minSdk above the device's gives the too-old message naming both versions (26 as 8.0,
        // 24 as 7.0). A null minSdk gives the could-not-confirm text.
        assertEquals("اللعبة دي محتاجة أندرويد 8.0 أو أحدث، وجهازك على أندرويد 7.0", msg(26, 24))
        assertEquals("تعذّر التأكد من الحد الأدنى لإصدار أندرويد من الملف", msg(null, 24))
    }

    @Test
    fun firstParagraphsTakesLeadingParagraphs() {
        val html = "<p>a</p><P class=\"x\">b</P>\n<p>c\nd</p><p>e</p>"
        // Tags match in any case and with attributes, newlines inside a paragraph stay, and the
        // picked paragraphs are joined by a newline. The default takes three here, dropping
        // <p>e</p>.
        assertEquals("<p>a</p>\n<P class=\"x\">b</P>\n<p>c\nd</p>", Paras.firstParagraphs(html))
        assertEquals("<p>a</p>", Paras.firstParagraphs(html, 1))
        // A count of zero, like blank input, yields an empty string.
        assertEquals("", Paras.firstParagraphs(html, 0))
        assertEquals("", Paras.firstParagraphs("  "))
        // <pre> is not a paragraph: with none, the whole text comes back.
        assertEquals("<pre>x</pre>", Paras.firstParagraphs("<pre>x</pre>"))
    }
}
