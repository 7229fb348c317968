/*
 * Replacement for the store site, for runs and tests; not the real site.
 *
 * An HTTP server on 127.0.0.1 (okhttp's MockWebServer with a Dispatcher) that answers every route
 * data/Api.kt calls, computed from stubs/resources/stub-data.json. Start it with StubSite.start():
 * that sets the system property "store.site", which Api reads, to http://127.0.0.1:PORT/.
 *
 * Rules:
 * - Lists (/apps, /discovery, /developer/{slug}, /home's sections): q matches title or package,
 *   ignoring case; cat takes the category and its children; developer is a slug; max_mb keeps
 *   size_mb <= max_mb, sdk keeps min_sdk <= sdk (discovery only). Order latest = newest "date"
 *   first, updated = newest "updated", popular = most "views" (unknown: latest); ties: higher id
 *   first. page from 1, per_page 20 by default (1..100); pages = ceil(total / per_page).
 * - App fields a data row leaves out are derived: size from size_mb ("12.4 MB", from 1000 MB
 *   "1.2 GB"); requires = "<Android version> and up" from min_sdk; url =
 *   https://store.example/<slug>/ (what /resolve?url= matches); download_page = url + "download/";
 *   playstore = market://details?id=<package>; icon, cover, screenshots = <base>img/a<id>-icon.png,
 *   -cover.png, -shot1.png, -shot2.png; installs = "+<views × 10>"; genre = the category's name;
 *   updated_text = the updated date in Arabic; description and whats_new from "texts" unless the
 *   row has its own; downloads = one APK "<package>-<version>.apk" unless the row lists its own
 *   ([] = none); versions = the current one unless listed; related = up to 3 other apps of the
 *   same category, in data order.
 * - Download links are <base>files/<file>: zips built from the data (StubFiles). Version links are
 *   the same path on https (https://127.0.0.1:PORT/files/<file>): listed, with the file's sha256,
 *   but this plain-http server doesn't answer them.
 * - Visitor rating: POST {"rating": 1..5} adds to the average; a second rating of one app within
 *   24 hours answers 429 rate_limited (all callers are 127.0.0.1, so it is per app until reset()).
 * - Comments: POST checks in this order: unknown post → 404 rest_comment_invalid_post_id; blank
 *   author_name → 400 rest_comment_author_data_required; an author_email given but not like
 *   a@b.c → 400 rest_invalid_author_email; blank content → 400 rest_comment_content_invalid; the
 *   same author_name again within 15 seconds → 409 comment_flood. Content holding a link ("http"
 *   or "www.") is held (status "hold", not listed), anything else approved. Answers 201.
 * - POST updates: checked = packages sent, found = how many have a newer version here, apps = the
 *   store's apps among those sent, with installed_version and has_update (dotted numbers compared).
 * - POST reports: kept in [reports]; 201 {"ok": true, "id": n}. Unknown routes: 404 rest_no_route.
 */
package com.taldaza.store.stub

import java.net.InetAddress
import java.security.MessageDigest
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.ceil
import kotlin.math.round
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import com.taldaza.store.stub.StubData.App

object StubSite {
    private var server: MockWebServer? = null
    private val data by lazy { StubData.load() }
    private val lock = Any()

    // Mutable state, back to the data file's by reset().
    private val ratings = HashMap<Int, Pair<Double, Long>>()
    private val lastRated = HashMap<Int, Long>()
    private val comments = ArrayList<StubData.Comment>()
    private val lastComment = HashMap<String, Long>()
    private val received = ArrayList<JsonObject>()
    init { reset() }

    /** Starts the server once (later calls return the same) and points "store.site" at it. */
    @Synchronized fun start(): String {
        val s = server ?: MockWebServer().also {
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = synchronized(lock) { answer(request) }
            }
            it.start(InetAddress.getByName("127.0.0.1"), 0)
            server = it
        }
        return "http://127.0.0.1:${s.port}/".also { System.setProperty("store.site", it) }
    }

    /** The server's address, http://127.0.0.1:PORT/ (starts it if needed). */
    val base: String get() = start()

    /** The bodies POST reports received, oldest first. */
    val reports: List<JsonObject> get() = synchronized(lock) { received.toList() }

    fun reset(): Unit = synchronized(lock) {
        ratings.clear(); lastRated.clear(); comments.clear(); lastComment.clear(); received.clear()
        data.visitorRatings.forEach { (id, r) -> ratings[id.toInt()] = r.rating to r.count }
        comments += data.comments
    }

    private val files by lazy {
        val m = LinkedHashMap<String, () -> ByteArray>()
        fun add(a: App, version: String, file: String, abis: List<String>?) {
            m.getOrPut(file) { { if (file.endsWith(".xapk")) StubFiles.xapk(a.`package`, a.title, version, a.minSdk, abis ?: a.abis)
                else StubFiles.apk(a.`package`, version, a.minSdk, abis ?: a.abis) } }
        }
        for (a in data.apps) {
            a.links(data.texts).forEach { add(a, a.version, it.file, it.abis) }
            a.versionList().forEach { add(a, it.version, it.file ?: a.fileOf(it.version), null) }
        }
        data.storeVersion.let { v -> m[v.file] = { StubFiles.apk(v.`package`, v.version, 21, emptyList()) } }
        m
    }
    private val built = HashMap<String, ByteArray>()

    /** The bytes /files/[name] serves. */
    fun fileBytes(name: String): ByteArray = synchronized(built) {
        built.getOrPut(name) { (files[name] ?: throw NoSuchElementException(name))() }
    }

    // ── answers ─────────────────────────────────────────────────────────
    private fun json(el: JsonElement, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=UTF-8").setBody(el.toString())

    private fun error(status: Int, code: String) = json(buildJsonObject {
        put("code", code); put("message", code); put("data", buildJsonObject { put("status", status) })
    }, status)

    private fun answer(r: RecordedRequest): MockResponse {
        val u = r.requestUrl ?: return error(404, "rest_no_route")
        val base = "http://${r.getHeader("Host") ?: "127.0.0.1:${u.port}"}/"
        val p = u.pathSegments.filter { it.isNotEmpty() }
        val get = r.method == "GET" || r.method == "HEAD"
        val post = r.method == "POST"
        val body = if (post) runCatching { Json.parseToJsonElement(r.body.readUtf8()).jsonObject }.getOrNull()
            ?: return error(400, "rest_invalid_json") else null
        return when {
            get && p.size == 2 && p[0] == "files" -> {
                val bytes = runCatching { fileBytes(p[1]) }.getOrNull() ?: return error(404, "not_found")
                val res = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setHeader("Content-Disposition", "attachment; filename=\"${p[1]}\"")
                if (r.method == "HEAD") res.setHeader("Content-Length", bytes.size) else res.setBody(Buffer().write(bytes))
            }
            get && p.size == 2 && p[0] == "img" && p[1].endsWith(".png") -> MockResponse()
                .setHeader("Content-Type", "image/png")
                .setBody(Buffer().write(StubFiles.png(Regex("\\d+").find(p[1])?.value?.toInt() ?: 0)))
            p.take(3) == listOf("wp-json", "store", "v1") -> store(r.method!!, p.drop(3), u, body, base)
            p == listOf("wp-json", "wp", "v2", "comments") && get -> json(JsonArray(
                comments.filter { it.status == "approved" && (u.int("post") == null || it.post == u.int("post")) }
                    .sortedBy { it.date }.let { if (u.queryParameter("order") == "asc") it else it.reversed() }
                    .take((u.int("per_page") ?: 10).coerceIn(1, 100)).map(::comment)))
            p == listOf("wp-json", "wp", "v2", "comments") && post -> postComment(body!!)
            else -> error(404, "rest_no_route")
        }
    }

    private fun HttpUrl.int(k: String) = queryParameter(k)?.toIntOrNull()
    private fun HttpUrl.str(k: String) = queryParameter(k)?.takeIf { it.isNotBlank() }

    private fun store(method: String, p: List<String>, u: HttpUrl, body: JsonObject?, base: String): MockResponse {
        val get = method == "GET" || method == "HEAD"
        val app = if (p.size >= 2 && p[0] == "app") data.apps.firstOrNull { it.id == p[1].toIntOrNull() } else null
        return when {
            get && p == listOf("home") -> json(buildJsonObject {
                put("sections", buildJsonArray {
                    listOf("latest" to "أحدث التطبيقات", "updated" to "اتحدّثت قريب", "popular" to "الأكثر مشاهدة").forEach { (k, t) ->
                        add(buildJsonObject { put("key", k); put("title", t)
                            put("items", JsonArray(sorted(data.apps, k).take(10).map { item(it, base) })) })
                    }
                })
                put("categories", JsonArray(data.categories.map(::category)))
            })
            get && p == listOf("categories") -> json(JsonArray(data.categories.map(::category)))
            get && (p == listOf("apps") || p == listOf("discovery")) -> {
                var list = data.apps.asSequence()
                u.str("q")?.let { q -> list = list.filter { q.lowercase() in it.title.lowercase() || q.lowercase() in it.`package`.lowercase() } }
                u.int("cat")?.let { c -> list = list.filter { it.category in under(c) } }
                u.str("developer")?.let { d -> list = list.filter { it.developer == d } }
                if (p[0] == "discovery") {
                    u.int("max_mb")?.let { m -> list = list.filter { it.sizeMb <= m } }
                    u.int("sdk")?.let { s -> list = list.filter { it.minSdk <= s } }
                }
                json(page(sorted(list.toList(), u.queryParameter("order")), u, base))
            }
            get && p == listOf("resolve") -> {
                fun norm(s: String) = s.substringBefore('#').substringBefore('?').substringAfter("://")
                    .removePrefix("www.").trimEnd('/').lowercase()
                val link = u.queryParameter("url").orEmpty()
                data.apps.firstOrNull { link.isNotBlank() && norm(url(it)) == norm(link) }?.let { json(detail(it, base)) }
                    ?: error(404, "not_found")
            }
            get && p.size == 2 && app != null -> json(detail(app, base))
            get && p.size == 3 && p[2] == "versions" && app != null -> json(buildJsonObject {
                put("items", JsonArray(app.versionList().map { v ->
                    val file = v.file ?: app.fileOf(v.version)
                    buildJsonObject {
                        put("version", v.version); put("date", v.date); put("size", size(app))
                        put("url", base.replaceFirst("http:", "https:") + "files/" + file)
                        put("sha256", MessageDigest.getInstance("SHA-256").digest(fileBytes(file)).joinToString("") { "%02x".format(it) })
                        put("provenance", v.provenance)
                    }
                }))
            })
            p.size == 3 && p[2] == "visitor-rating" && app != null && (get || method == "POST") -> {
                if (method == "POST") {
                    val stars = runCatching { body!!["rating"]!!.jsonPrimitive.intOrNull }.getOrNull()
                    if (stars == null || stars !in 1..5) return error(400, "rest_invalid_param")
                    val now = System.currentTimeMillis()
                    if (lastRated[app.id]?.let { now - it < 24 * 3600_000L } == true) return error(429, "rate_limited")
                    lastRated[app.id] = now
                    val (avg, n) = ratings[app.id] ?: (0.0 to 0L)
                    ratings[app.id] = (avg * n + stars) / (n + 1) to n + 1
                }
                val (avg, n) = ratings[app.id] ?: (0.0 to 0L)
                json(buildJsonObject { put("rating", round(avg * 100) / 100); put("ratings_count", n) })
            }
            get && p.size == 2 && p[0] == "developer" -> {
                val dev = data.developers.firstOrNull { it.slug == p[1] } ?: return error(404, "not_found")
                val pg = page(sorted(data.apps.filter { it.developer == dev.slug }, "latest"), u, base)
                json(JsonObject(pg + mapOf("name" to jsonOf(dev.name), "slug" to jsonOf(dev.slug), "count" to pg["total"]!!)))
            }
            method == "POST" && p == listOf("updates") -> {
                val sent = runCatching { body!!["apps"]!!.jsonObject }.getOrNull() ?: return error(400, "rest_missing_callback_param")
                val known = sent.mapNotNull { (pkg, v) ->
                    data.apps.firstOrNull { it.`package` == pkg }?.let { it to v.jsonPrimitive.content } }
                json(buildJsonObject {
                    put("checked", sent.size); put("found", known.count { (a, v) -> newer(a.version, v) })
                    put("apps", JsonArray(known.map { (a, v) ->
                        JsonObject(item(a, base) + mapOf("installed_version" to jsonOf(v), "has_update" to jsonOf(newer(a.version, v)))) }))
                })
            }
            method == "POST" && p == listOf("reports") -> {
                received += body!!
                json(buildJsonObject { put("ok", true); put("id", received.size) }, 201)
            }
            get && p == listOf("store-version") -> data.storeVersion.let { v -> json(buildJsonObject {
                put("version", v.version); put("version_code", v.versionCode); put("url", base + "files/" + v.file) }) }
            get && p == listOf("collections") -> json(JsonArray(data.collections.map { c -> buildJsonObject {
                put("key", c.key); put("title", c.title)
                put("items", JsonArray(c.apps.mapNotNull { id -> data.apps.firstOrNull { it.id == id } }.map { item(it, base) }))
            } }))
            app == null && p.size >= 2 && p[0] == "app" -> error(404, "not_found")
            else -> error(404, "rest_no_route")
        }
    }

    private fun postComment(b: JsonObject): MockResponse {
        fun s(k: String) = runCatching { b[k]?.jsonPrimitive?.content }.getOrNull().orEmpty().trim()
        val post = s("post").toIntOrNull()
        if (data.apps.none { it.id == post }) return error(404, "rest_comment_invalid_post_id")
        val name = s("author_name"); val email = s("author_email"); val content = s("content")
        if (name.isEmpty()) return error(400, "rest_comment_author_data_required")
        if (email.isNotEmpty() && !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return error(400, "rest_invalid_author_email")
        if (content.isEmpty()) return error(400, "rest_comment_content_invalid")
        val now = System.currentTimeMillis()
        if (lastComment[name]?.let { now - it < 15_000 } == true) return error(409, "comment_flood")
        lastComment[name] = now
        val held = "http" in content.lowercase() || "www." in content.lowercase()
        val c = StubData.Comment((comments.maxOfOrNull { it.id } ?: 500) + 1, post!!, name,
            java.time.LocalDateTime.now().withNano(0).toString(), if (held) "hold" else "approved", "<p>$content</p>")
        comments += c
        return json(comment(c), 201)
    }

    private fun comment(c: StubData.Comment) = buildJsonObject {
        put("id", c.id); put("post", c.post); put("author_name", c.authorName); put("date", c.date)
        put("status", c.status); put("content", buildJsonObject { put("rendered", c.content) })
    }

    // ── data → JSON ─────────────────────────────────────────────────────
    private fun jsonOf(v: Any): JsonElement = when (v) {
        is String -> kotlinx.serialization.json.JsonPrimitive(v)
        is Boolean -> kotlinx.serialization.json.JsonPrimitive(v)
        else -> kotlinx.serialization.json.JsonPrimitive(v as Number)
    }

    /** The category [id] and every category under it. */
    private fun under(id: Int): Set<Int> {
        val out = mutableSetOf(id)
        while (out.addAll(data.categories.filter { it.parent in out }.map { it.id })) Unit
        return out
    }

    private fun category(id: Int) = category(data.categories.first { it.id == id })
    private fun category(c: StubData.Cat) = buildJsonObject {
        put("id", c.id); put("name", c.name); put("slug", c.slug); put("parent", c.parent)
        put("count", under(c.id).let { ids -> data.apps.count { it.category in ids } })
    }

    private fun sorted(list: List<App>, order: String?): List<App> = list.sortedWith(when (order) {
        "updated" -> compareByDescending<App> { it.updated }
        "popular" -> compareByDescending { it.views }
        else -> compareByDescending { it.date }
    }.thenByDescending { it.id })

    private fun page(list: List<App>, u: HttpUrl, base: String): JsonObject {
        val per = (u.int("per_page") ?: 20).coerceIn(1, 100)
        val page = (u.int("page") ?: 1).coerceAtLeast(1)
        return buildJsonObject {
            put("page", page); put("pages", ceil(list.size / per.toDouble()).toInt()); put("total", list.size)
            put("per_page", per)
            put("items", JsonArray(list.drop((page - 1) * per).take(per).map { item(it, base) }))
        }
    }

    private fun size(a: App) = if (a.sizeMb >= 1000) "%.1f GB".format(java.util.Locale.ROOT, a.sizeMb / 1000)
        else "%s MB".format(if (a.sizeMb % 1.0 == 0.0) a.sizeMb.toInt().toString() else a.sizeMb.toString())
    private fun url(a: App) = "https://store.example/${a.slug}/"
    private fun img(base: String, a: App, kind: String) = "${base}img/a${a.id}-$kind.png"
    private val androidNames = mapOf(21 to "5.0", 22 to "5.1", 23 to "6.0", 24 to "7.0", 25 to "7.1", 26 to "8.0",
        27 to "8.1", 28 to "9", 29 to "10", 30 to "11", 31 to "12", 32 to "12L", 33 to "13", 34 to "14", 35 to "15", 36 to "16")
    private val months = listOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر",
        "أكتوبر", "نوفمبر", "ديسمبر")

    private fun item(a: App, base: String) = buildJsonObject {
        put("id", a.id); put("title", a.title); put("package", a.`package`); put("icon", img(base, a, "icon"))
        put("version", a.version); put("size", size(a)); put("rating", a.rating)
        put("developer", buildJsonObject { put("name", data.developers.first { it.slug == a.developer }.name); put("slug", a.developer) })
        put("category", category(a.category)); put("updated", a.updated)
    }

    private fun detail(a: App, base: String): JsonObject {
        val android = androidNames[a.minSdk] ?: "API ${a.minSdk}"
        fun fill(t: String) = t.replace("{title}", a.title).replace("{version}", a.version)
            .replace("{developer}", data.developers.first { it.slug == a.developer }.name).replace("{requires_name}", android)
        val (y, m, d) = a.updated.split('-').map { it.toInt() }
        return JsonObject(item(a, base) + buildJsonObject {
            put("url", url(a)); put("download_page", url(a) + "download/"); put("cover", img(base, a, "cover"))
            put("screenshots", buildJsonArray { add(jsonOf(img(base, a, "shot1"))); add(jsonOf(img(base, a, "shot2"))) })
            put("ratings_count", a.ratingsCount); put("installs", "+${a.views * 10}"); put("requires", "$android and up")
            put("genre", data.categories.first { it.id == a.category }.name); put("updated_text", "$d ${months[m - 1]} $y")
            put("whats_new", a.whatsNew ?: fill(data.texts.whatsNew)); put("playstore", "market://details?id=${a.`package`}")
            put("description", a.description ?: fill(data.texts.description))
            put("downloads", JsonArray(a.links(data.texts).map { l -> buildJsonObject {
                put("name", l.name); put("url", base + "files/" + l.file); put("type", l.type); put("size", size(a)); put("note", l.note)
            } }))
            put("related", JsonArray(data.apps.filter { it.category == a.category && it.id != a.id }.take(3).map { item(it, base) }))
        })
    }

    /** True when dotted version [site] is above [installed] ("1.10" > "1.9", "2.0" == "2"). */
    private fun newer(site: String, installed: String): Boolean {
        fun nums(s: String) = s.split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toLongOrNull() ?: 0L }
        val a = nums(site); val b = nums(installed)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
