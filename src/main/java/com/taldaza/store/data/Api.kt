/*
 * Wraps the store's REST routes and the WordPress comments route as suspend functions, each of
 * which builds an HttpUrl, sends it through fetch on the IO dispatcher and decodes the JSON into a
 * model type. Successful GET bodies are written to a disk cache named by a hash of the URL. When
 * the network throws IOException, a GET returns the last cached body instead. Caching and this
 * fallback only work after initCache has set the directory. POST calls send a JSON body built with
 * buildJsonObject and are never cached.
 */
package com.taldaza.store.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * TaldaZa Store API: REST-маршруты магазина и стандартный WordPress API (комментарии).
 */
object Api {
    /**
     * Every response is decoded with this instance, so unknown server keys are ignored and nulls
     * for fields that have defaults fall back to those defaults rather than failing.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false; isLenient = true }

    /**
     * The interceptor overwrites User-Agent and Accept on every request, including the WordPress
     * comment calls.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header("User-Agent", "TaldaZa-Store/1.0.11 (Android)")
                .header("Accept", "application/json").build())
        }
        .build()

    /** The site's address: the "store.site" setting (a system property), by default the live site. */
    private val site get() = System.getProperty("store.site") ?: "https://store.example/"
    /**
     * These are getters, so store.site is read again on each call. The site value must end with a
     * slash, because paths are appended to it directly. toHttpUrl throws if the combined string is
     * not a valid http(s) URL.
     */
    private val base get() = "${site}wp-json/store/v1/".toHttpUrl()
    private val wpApi get() = "${site}wp-json/wp/v2/".toHttpUrl()

    // ── HTTP-кеш GET-ответов: при сбое сети отдаём последний удачный ответ ──
    @Volatile private var cacheDir: File? = null
    /**
     * Until this runs, cacheDir is null, so cacheFile returns null and fetch neither writes the
     * cache nor falls back to it.
     */
    fun initCache(ctx: Context) { cacheDir = File(ctx.cacheDir, "api_cache").apply { mkdirs() } }
    // Имя файла — SHA-256 от URL в hex
    internal fun cacheFile(u: HttpUrl): File? = cacheDir?.let {
        // The full URL, query included, is hashed into 64 hex characters. So apps?page=1 and
        // apps?page=2 get separate cache entries.
        File(it, MessageDigest.getInstance("SHA-256").digest(u.toString().toByteArray())
            .joinToString("") { b -> "%02x".format(b) })
    }
    /**
     * Files are sorted oldest first and deleted in that order until both limits hold. For example,
     * 105 small files lose their five oldest.
     */
    internal fun pruneCache() { // ≤100 файлов / ≤8 МБ, удаляются самые старые
        val dir = cacheDir ?: return
        var files = dir.listFiles()?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (f in files) { if (files.size <= 100 && total <= 8 * 1024 * 1024) break
            // If a delete fails, the count and size are left unchanged and the loop moves on to
            // the next file.
            val s = f.length(); if (f.delete()) { total -= s; files = files - f } }
    }

    /**
     * The path is split on slashes, so "app/5/versions" becomes three encoded segments. Null or
     * empty values are dropped, so apps(q = "") sends no q parameter.
     */
    private fun url(path: String, vararg p: Pair<String, Any?>): HttpUrl {
        val b = base.newBuilder()
        path.split('/').filter { it.isNotEmpty() }.forEach { b.addPathSegment(it) }
        p.forEach { (k, v) -> if (v != null && v.toString().isNotEmpty()) b.addQueryParameter(k, v.toString()) }
        return b.build()
    }

    /**
     * Only an IOException leads to the cache fallback. Non-2xx statuses are thrown through
     * ApiErrors.parse, and those error bodies are never cached.
     */
    private suspend fun fetch(req: Request): String = withContext(Dispatchers.IO) {
        try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw ApiErrors.parse(resp.code, text)
                // runCatching keeps a failed cache write or prune from failing a request that has
                // already succeeded.
                if (req.method == "GET") runCatching { cacheFile(req.url)?.writeText(text); pruneCache() }
                text
            }
        } catch (e: IOException) {
            // сеть/таймаут: GET → последний удачный ответ из кеша
            if (req.method == "GET")
                // An empty cached file counts as missing. return@withContext makes the cached text
                // the result of fetch.
                cacheFile(req.url)?.takeIf { it.exists() }?.readText()?.takeIf { it.isNotEmpty() }
                    ?.let { return@withContext it }
            // POST requests, and GETs with no usable cache entry, rethrow the network error.
            throw e
        }
    }

    /**
     * With reified T, the serializer is chosen at the call site. Decoding errors propagate and do
     * not trigger the cache fallback.
     */
    private suspend inline fun <reified T> get(u: HttpUrl): T =
        json.decodeFromString(fetch(Request.Builder().url(u).build()))

    // ── Главная / категории ───────────────────────────────────────────────
    suspend fun home(): Home = get(url("home"))
    suspend fun categories(): List<Category> = get(url("categories"))

    // ── Каталог ───────────────────────────────────────────────────────────
    suspend fun apps(
        order: String? = "latest", page: Int = 1, cat: Int? = null, q: String? = null,
        developer: String? = null
    ): AppPage = get(url("apps", "order" to order, "page" to page, "per_page" to 20, "cat" to cat,
        "q" to q, "developer" to developer))

    /** Расширенный поиск с фильтрами.
     *  При 404 без фильтров размера и SDK — фолбэк на /apps. */
    suspend fun discovery(
        q: String?, cat: Int?, order: String?, maxMb: Int?, sdk: Int?, page: Int
    ): AppPage = try {
        get(url("discovery", "q" to q, "cat" to cat, "order" to order, "max_mb" to maxMb,
            "sdk" to sdk, "page" to page))
    } catch (e: ApiFailure) {
        // /apps has no size or SDK parameters, so the fallback is used only when neither filter is
        // set. For example, a 404 with maxMb = 50 is rethrown.
        if (e.status == 404 && maxMb == null && sdk == null)
            apps(order = order, page = page, cat = cat, q = q)
        else throw e
    }

    /** Резолв прямой ссылки на страницу приложения -> полная карточка. */
    suspend fun resolve(link: String): AppDetail = get(url("resolve", "url" to link))

    /** Жалоба на приложение. */
    suspend fun report(detail: AppDetail, reason: String, note: String?) {
        // put with a null note writes an explicit JSON null rather than leaving the key out.
        val j = buildJsonObject {
            put("post", detail.id); put("version", detail.version)
            put("reason", reason); put("note", note)
        }
        // The response body is discarded, so only a thrown error tells the caller the report
        // failed.
        fetch(Request.Builder().url(url("reports"))
            .post(j.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build())
    }

    // ── Карточка ──────────────────────────────────────────────────────────
    suspend fun app(id: Int): AppDetail = get(url("app/$id"))

    /**
     * Публичная страница разработчика — все его приложения, постранично по [page].
     */
    suspend fun developer(slug: String, page: Int = 1): AppPage {
        // The slug is decoded first because addPathSegment encodes it again. This keeps an
        // already-encoded slug from being encoded twice.
        val u = base.newBuilder().addPathSegment("developer").addPathSegment(Uri.decode(slug))
            .addQueryParameter("page", page.toString()).build()
        return get(u)
    }

    // ── Обновления (батч) ─────────────────────────────────────────────────────────
    // apps = { "package.id": "установленная версия" }
    suspend fun updates(installed: Map<String, String>): UpdatesResponse {
        val j = buildJsonObject {
            // Each installed package becomes a key of the nested "apps" object. An empty map sends
            // {"apps":{}}.
            putJsonObject("apps") { installed.forEach { (pkg, ver) -> put(pkg, ver) } }
        }
        val req: Request = Request.Builder().url(url("updates"))
            .post(j.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        // As a POST, this call is not cached, so a network failure reaches the caller.
        val text = fetch(req)
        return json.decodeFromString(text)
    }

    // ── Самообновление самого магазина ─────────────────────────────────────────
    /** Метаданные актуальной версии магазина. */
    suspend fun storeVersion(): StoreVersion = get(url("store-version"))

    // ── Комментарии (WordPress API) ───────────────────────────────────────
    suspend fun comments(postId: Int): List<AppComment> {
        // Only the 30 newest comments are requested, and there is no page parameter.
        val u = wpApi.newBuilder().addPathSegment("comments")
            .addQueryParameter("post", postId.toString()).addQueryParameter("per_page", "30")
            .addQueryParameter("order", "desc").build()
        return get(u)
    }

    /** Новый комментарий; e-mail отправляется, только если не пустой. */
    suspend fun postComment(postId: Int, name: String, email: String, content: String): AppComment {
        val j = buildJsonObject {
            put("post", postId); put("author_name", name)
            // isBlank also leaves out an address that is only whitespace.
            if (!email.isBlank()) put("author_email", email)
            put("content", content)
        }
        val req: Request = Request.Builder().url(wpApi.newBuilder().addPathSegment("comments").build())
            .post(j.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        val text = fetch(req)
        return json.decodeFromString(text)
    }

    // ── Оценки посетителей ────────────────────────────────────────────────
    suspend fun visitorRating(id: Int): RateResult = get(url("app/$id/visitor-rating"))

    /**
     * stars is sent as given, with no range check in this method.
     */
    suspend fun rate(id: Int, stars: Int): RateResult {
        val j = buildJsonObject { put("rating", stars) }
        val req: Request = Request.Builder().url(url("app/$id/visitor-rating"))
            .post(j.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        val text = fetch(req)
        return json.decodeFromString(text)
    }

    // ── Версии приложения ─────────────────────────────────────────────────
    suspend fun appVersions(id: Int): VersionsResponse = get(url("app/$id/versions"))

    // ── Тематические коллекции ────────────────────────────────────────────
    suspend fun collections(): List<StoreCollection> = get(url("collections"))
}
