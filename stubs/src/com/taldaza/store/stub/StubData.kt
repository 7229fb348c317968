package com.taldaza.store.stub

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/*
 * The stub site's data, as stubs/resources/stub-data.json holds it. An app row leaves out what
 * StubSite derives from it (see the top of StubSite.kt).
 */

@Serializable
internal data class StubData(
    val texts: Texts,
    @SerialName("store_version") val storeVersion: StoreRelease,
    val categories: List<Cat>,
    val developers: List<Dev>,
    val collections: List<Coll>,
    @SerialName("visitor_ratings") val visitorRatings: Map<String, Rating> = emptyMap(),
    val comments: List<Comment> = emptyList(),
    val apps: List<App>,
) {
    @Serializable data class Texts(val description: String, @SerialName("whats_new") val whatsNew: String,
                                   val download: String)
    @Serializable data class StoreRelease(val version: String, @SerialName("version_code") val versionCode: Int,
                                          val `package`: String, val file: String)
    @Serializable data class Cat(val id: Int, val name: String, val slug: String, val parent: Int)
    @Serializable data class Dev(val slug: String, val name: String)
    @Serializable data class Coll(val key: String, val title: String, val apps: List<Int>)
    @Serializable data class Rating(val rating: Double, @SerialName("ratings_count") val count: Long)
    @Serializable data class Comment(val id: Int, val post: Int, @SerialName("author_name") val authorName: String,
                                     val date: String, val status: String, val content: String)
    @Serializable data class Link(val name: String, val type: String = "APK", val file: String,
                                  val note: String = "", val abis: List<String>? = null)
    @Serializable data class Version(val version: String, val date: String, val file: String? = null,
                                     val provenance: String = "auto")
    @Serializable data class App(
        val id: Int, val title: String, val slug: String, val `package`: String, val version: String,
        @SerialName("size_mb") val sizeMb: Double, @SerialName("min_sdk") val minSdk: Int,
        val rating: Double, @SerialName("ratings_count") val ratingsCount: Long, val views: Long,
        val developer: String, val category: Int, val date: String, val updated: String,
        val abis: List<String> = emptyList(),
        val downloads: List<Link>? = null, val versions: List<Version>? = null,
        val description: String? = null, @SerialName("whats_new") val whatsNew: String? = null,
    ) {
        /** The file a download or version names when the data gives none. */
        fun fileOf(version: String) = "$`package`-$version.apk"
        fun links(t: Texts) = downloads ?: listOf(Link(t.download, "APK", fileOf(version)))
        fun versionList() = versions ?: listOf(Version(version, updated))
    }

    companion object {
        fun load(): StubData = Json { ignoreUnknownKeys = true }.decodeFromString(
            serializer(),
            StubData::class.java.getResourceAsStream("/stub-data.json")!!.use { it.readBytes().decodeToString() })
    }
}
