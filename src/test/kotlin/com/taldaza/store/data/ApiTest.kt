/*
 * Points Api at a MockWebServer on loopback. serve installs a dispatcher, starts the server and
 * sets the store.site property to its address, and tearDown puts back the property's earlier
 * value. The tests cover four rules: discovery falling back to /apps, the response cache on GET
 * versus POST, cache pruning by count and size, and how error codes and statuses are worded.
 */
package com.taldaza.store.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's rules beneath the screens, against a local test double that can answer 404 or go away. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = MockWebServer()
    /**
     * The value is captured when the test instance is built, so tearDown can restore or clear it.
     */
    private val savedSite: String? = System.getProperty("store.site")

    private fun serve(answer: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        // Port 0 lets the system pick any free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("store.site", "http://127.0.0.1:${server.port}/")
    }

    @After
    fun tearDown() {
        // Some tests never start the server and one shuts it down itself, so a throw here is
        // ignored.
        runCatching { server.shutdown() }
        if (savedSite == null) System.clearProperty("store.site") else System.setProperty("store.site", savedSite)
    }

    @Test
    fun discoveryFallsBackToAppsOnlyOn404WithoutSizeOrSdkFilter() = runBlocking<Unit> {
        serve { r ->
            val u = r.requestUrl!!
            when {
                // The "boom" query gets a 500 from discovery; other discovery calls get a 404 with
                // rest_no_route.
                u.encodedPath.endsWith("/discovery") && u.queryParameter("q") == "boom" -> MockResponse().setResponseCode(500)
                u.encodedPath.endsWith("/discovery") -> MockResponse().setResponseCode(404).setBody("""{"code":"rest_no_route"}""")
                else -> MockResponse().setBody("""{"page":2,"pages":3,"items":[{"id":7,"title":"x"}]}""")
            }
        }
        // The arguments are query "x", category 3, order "popular", no size cap, no SDK, and page
        // 2.
        val page = Api.discovery("x", 3, "popular", null, null, 2)
        assertEquals(listOf(7), page.items.map { it.id })
        // Two requests arrive: discovery first, then /apps with query, category, order and page
        // carried over.
        assertEquals("/wp-json/store/v1/discovery", server.takeRequest().requestUrl!!.encodedPath)
        val apps = server.takeRequest().requestUrl!!
        assertEquals("/wp-json/store/v1/apps", apps.encodedPath)
        assertEquals(listOf("x", "3", "popular", "2"), listOf("q", "cat", "order", "page").map { apps.queryParameter(it) })

        // A size or SDK filter can't be honoured by /apps, and only a 404 means "no discovery".
        for ((q, mb, sdk) in listOf(Triple("x", 100, null), Triple("x", null, 30), Triple("boom", null, null))) {
            // Each case must throw ApiFailure with no fallback request: 404 when a size cap or SDK
            // is set, 500 for "boom".
            val e = assertThrows(ApiFailure::class.java) { runBlocking { Api.discovery(q, null, "latest", mb, sdk, 1) } }
            assertEquals(if (q == "boom") 500 else 404, e.status)
        }
        // That is 2 from the first call plus 1 for each of the three cases, proving none of them
        // fell back.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun cacheAnswersGetWhenNetworkFailsButNeverPost() = runBlocking<Unit> {
        // The cache is set up before the first request, so the GET answer can be stored.
        Api.initCache(ApplicationProvider.getApplicationContext())
        serve { MockResponse().setBody("""{"rating":4.5,"ratings_count":2}""") }
        assertEquals(RateResult(4.5f, 2), Api.visitorRating(5))
        server.shutdown()

        // With the server down, the same GET is answered from the cache.
        assertEquals(RateResult(4.5f, 2), Api.visitorRating(5))
        // Same URL as the cached GET, but a POST must reach the site or fail.
        assertThrows(IOException::class.java) { runBlocking { Api.rate(5, 4) } }
        // Id 6 was never fetched, so there is no cached answer and the call fails.
        assertThrows(IOException::class.java) { runBlocking { Api.visitorRating(6) } }
    }

    @Test
    fun pruneKeepsNewest100FilesWithinEightMiB() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        Api.initCache(ctx)
        val dir = File(ctx.cacheDir, "api_cache")
        // A larger age gives an earlier modification time, counted back from a fixed base.
        fun put(name: String, bytes: Int, age: Int) =
            File(dir, name).apply { writeBytes(ByteArray(bytes)); setLastModified(1_700_000_000_000L - age * 1000L) }

        dir.listFiles()!!.forEach { it.delete() }
        // Here f0 is the oldest (age 200) and f104 the newest (age 96); keeping the newest 100
        // drops f0 to f4.
        repeat(105) { put("f$it", 10, age = 200 - it) }
        Api.pruneCache()
        assertEquals((5 until 105).map { "f$it" }.toSet(), dir.list()!!.toSet())

        dir.listFiles()!!.forEach { it.delete() }
        // In total this is 8 MiB plus 1 byte; dropping the oldest file, "old", leaves exactly 8
        // MiB, which is kept.
        put("old", 1, age = 3)
        put("a", 4 * 1024 * 1024, age = 2)
        put("b", 4 * 1024 * 1024, age = 1)
        Api.pruneCache()
        assertEquals(setOf("a", "b"), dir.list()!!.toSet())
    }

    @Test
    fun apiErrorsWordByCodeThenStatus() {
        // Parsing the status and body, then wording the result, mirrors what the screens show.
        fun msg(status: Int, body: String) = ApiErrors.message(ApiErrors.parse(status, body))
        val wait = "بعت طلب قريب. استنى شوية قبل ما تحاول تاني"
        val offline = "مقدرناش نوصل للموقع. راجع الاتصال وحاول تاني"
        // Known codes win over the status.
        assertEquals(wait, msg(429, """{"code":"rate_limited"}"""))
        assertEquals(wait, msg(400, """{"code":"rest_comment_flood"}"""))
        assertEquals("البحث واسع جدًا. اكتب اسم أو اختار قسم", msg(400, """{"code":"search_too_broad"}"""))
        assertEquals("الخاصية محتاجة تفعيل ملف الموقع الجديد", msg(404, """{"code":"rest_no_route"}"""))
        // Otherwise the status: unknown or unsafe codes and non-JSON bodies don't count.
        assertEquals("طلبات كتير. استنى شوية وجرب تاني", msg(429, """{"code":"other"}"""))
        assertEquals("الصفحة أو الخاصية مش موجودة على الموقع دلوقتي", msg(404, "<html>"))
        // A code containing a space is not accepted, so the 403 wording applies.
        assertEquals("الموقع رفض صلاحية الطلب. ممكن إعداد الدخول أو الحماية محتاج مراجعة", msg(403, """{"code":"rate limited"}"""))
        assertEquals("الموقع مش قادر ينفذ الطلب دلوقتي. جرّب لاحقًا", msg(502, "[1]"))
        // A numeric code is ignored, so the 400 wording applies.
        assertEquals("راجع البيانات المطلوبة وحاول تاني", msg(400, """{"code":5}"""))
        // A 504 with an empty body gets the same wording as a failed connection.
        assertEquals(offline, msg(504, ""))
        assertEquals(offline, ApiErrors.message(IOException("reset")))
    }
}
