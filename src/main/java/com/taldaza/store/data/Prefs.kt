/*
 * Keeps app toggles, locally rated app ids, a wishlist and a download history in one private
 * SharedPreferences file, and mirrors them into StateFlows for observers. Each setting is a
 * Context extension property whose setter writes its key and then rebuilds the whole Settings
 * snapshot into settingsFlow. The wishlist and history are each stored as one JSON list under a
 * single key; the refresh functions decode them into their flows, and every mutation persists the
 * new list and publishes it. Call init first, because the flows start at defaults or empty and
 * isSaved reads only the in-memory wishlist.
 */
package com.taldaza.store.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Light key-value helper for app/device-level toggles + the wishlist. */
object Prefs {
    private const val FILE = "store_prefs"
    private const val KEY_DATA_SAVER = "data_saver"
    private const val KEY_NOTIF_WISHLIST_ONLY = "notif_wishlist_only"
    private const val KEY_WISHLIST = "wishlist"
    private const val KEY_WIFI_ONLY = "wifi_only"; private const val KEY_AUTO_CLEAN = "auto_clean"
    private const val KEY_WIFI_ONLY_MIN_MB = "wifi_only_min_mb"
    private const val KEY_RATED = "rated_apps"

    private const val KEY_NIGHT_DL = "night_downloads"

    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode, and
     * encodeDefaults writes fields that hold their default values too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Reactive snapshot of the toggles below. */
    @Serializable data class Settings(
        val dataSaver: Boolean = false,
        val wifiOnly: Boolean = false,
        val wifiOnlyMinMb: Int = 500,
        val autoClean: Boolean = false,
        val notifWishlistOnly: Boolean = true,
        val nightDownloads: Boolean = false,
    )
    /**
     * Holds Settings() defaults until init or a setter runs; settings(ctx) re-reads every key, so
     * each publish is a complete snapshot.
     */
    val settingsFlow = MutableStateFlow(Settings())

    fun settings(ctx: Context) = Settings(
        dataSaver = ctx.dataSaver, wifiOnly = ctx.wifiOnly, wifiOnlyMinMb = ctx.wifiOnlyMinMb,
        autoClean = ctx.autoClean, notifWishlistOnly = ctx.notifWishlistOnly,
        nightDownloads = ctx.nightDownloads,
    )

    /** Prime the reactive settings, wishlist and history from storage. */
    fun init(ctx: Context) { settingsFlow.value = settings(ctx); refreshWishlist(ctx); refreshHistory(ctx) }

    /**
     * Going through applicationContext makes any Context, such as an Activity, resolve to the same
     * preferences file.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * apply() updates the in-memory preferences at once, so the settings(this) read that follows
     * already sees the new value even before the disk write finishes.
     */
    var Context.dataSaver: Boolean
        get() = sp(this).getBoolean(KEY_DATA_SAVER, false)
        set(v) { sp(this).edit().putBoolean(KEY_DATA_SAVER, v).apply(); settingsFlow.value = settings(this) }

    var Context.notifWishlistOnly: Boolean
        get() = sp(this).getBoolean(KEY_NOTIF_WISHLIST_ONLY, true) // default: only wishlisted app updates
        set(v) { sp(this).edit().putBoolean(KEY_NOTIF_WISHLIST_ONLY, v).apply(); settingsFlow.value = settings(this) }

    var Context.wifiOnly: Boolean
        get() = sp(this).getBoolean(KEY_WIFI_ONLY, false)
        set(v) { sp(this).edit().putBoolean(KEY_WIFI_ONLY, v).apply(); settingsFlow.value = settings(this) }

    /** Wi-Fi-only threshold (MB). */
    var Context.wifiOnlyMinMb: Int
        get() = sp(this).getInt(KEY_WIFI_ONLY_MIN_MB, 500)
        set(v) { sp(this).edit().putInt(KEY_WIFI_ONLY_MIN_MB, v).apply(); settingsFlow.value = settings(this) }

    var Context.autoClean: Boolean
        get() = sp(this).getBoolean(KEY_AUTO_CLEAN, false)
        set(v) { sp(this).edit().putBoolean(KEY_AUTO_CLEAN, v).apply(); settingsFlow.value = settings(this) }

    var Context.nightDownloads: Boolean
        get() = sp(this).getBoolean(KEY_NIGHT_DL, false)
        set(v) { sp(this).edit().putBoolean(KEY_NIGHT_DL, v).apply(); settingsFlow.value = settings(this) }

    /** Apps the user has rated locally. */
    fun rated(ctx: Context): Set<Int> =
        sp(ctx).getStringSet(KEY_RATED, emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
    /**
     * Copies into a new mutable set before adding, since the set returned by getStringSet must not
     * be modified; a repeated appId collapses into the existing entry.
     */
    fun markRated(ctx: Context, appId: Int) {
        val s = sp(ctx).getStringSet(KEY_RATED, emptySet())?.toMutableSet() ?: mutableSetOf()
        s.add(appId.toString()); sp(ctx).edit().putStringSet(KEY_RATED, s).apply()
    }

    @Serializable data class WishEntry(val appId: Int, val title: String, val pkg: String, val icon: String, val addedAt: Long)

    private val _wishlist = MutableStateFlow<List<WishEntry>>(emptyList())
    val wishlist: StateFlow<List<WishEntry>> = _wishlist

    fun refreshWishlist(ctx: Context) {
        // A missing key clears the list, and undecodable JSON also yields an empty list instead of
        // throwing.
        val raw = sp(ctx).getString(KEY_WISHLIST, null) ?: run { _wishlist.value = emptyList(); return }
        _wishlist.value = runCatching { json.decodeFromString<List<WishEntry>>(raw) }.getOrDefault(emptyList())
    }
    private fun save(ctx: Context, list: List<WishEntry>) {
        sp(ctx).edit().putString(KEY_WISHLIST, json.encodeToString(list)).apply()
        _wishlist.value = list
    }
    /**
     * Reads only the in-memory list, so it returns false for every id until refreshWishlist or
     * init has loaded storage.
     */
    fun isSaved(appId: Int) = _wishlist.value.any { it.appId == appId }
    /** Toggle; returns true if now saved. */
    fun toggleWishlist(ctx: Context, item: AppItem): Boolean {
        val cur = _wishlist.value
        // If the id is already present, the item is removed and false is returned; otherwise a new
        // entry is prepended, so the list stays newest first.
        return if (cur.any { it.appId == item.id }) {
            save(ctx, cur.filter { it.appId != item.id }); false
        } else {
            save(ctx, listOf(WishEntry(item.id, item.title, item.pkg, item.icon, System.currentTimeMillis())) + cur)
            true
        }
    }
    /**
     * Removing an id that is not present still rewrites the unchanged list and republishes it.
     */
    fun removeWishlist(ctx: Context, appId: Int) = save(ctx, _wishlist.value.filter { it.appId != appId })

    // ---- Download history — local ----
    @Serializable data class HistoryEntry(val appId: Int, val title: String, val pkg: String, val icon: String, val version: String = "", val sha256: String = "", val sourceUrl: String = "", val installed: Boolean = false, val at: Long)

    private val _history = MutableStateFlow<List<HistoryEntry>>(emptyList())
    val history: StateFlow<List<HistoryEntry>> = _history

    fun refreshHistory(ctx: Context) {
        val raw = sp(ctx).getString(KEY_HISTORY, null) ?: run { _history.value = emptyList(); return }
        _history.value = runCatching { json.decodeFromString<List<HistoryEntry>>(raw) }.getOrDefault(emptyList())
    }
    fun recordHistory(ctx: Context, e: HistoryEntry) {
        // Drops any older entry for the same app before prepending, then caps the list at 100.
        // With 100 stored entries and a new appId, the oldest entry falls off; with a repeated
        // appId, 99 + 1 keeps the count at 100.
        val cur = _history.value.filter { it.appId != e.appId }   // dedupe, newest first
        val next = (listOf(e) + cur).take(100)
        // The flow is updated before the write, whereas save() writes first; observers see the
        // same list either way.
        _history.value = next
        sp(ctx).edit().putString(KEY_HISTORY, json.encodeToString(next)).apply()
    }

    /** Marks the history entry of [appId] as installed; empty sha256/sourceUrl keep the stored values. */
    fun markInstalled(ctx: Context, appId: Int, sha256: String = "", sourceUrl: String = "") {
        val cur = _history.value
        val idx = cur.indexOfFirst { it.appId == appId }
        // An app with no history entry is left unrecorded, and nothing is written.
        if (idx < 0) return
        val old = cur[idx]
        // copy keeps title, version and the original timestamp, so marking an entry installed does
        // not move it in the list order.
        val updated = old.copy(
            sha256 = sha256.ifEmpty { old.sha256 },
            sourceUrl = sourceUrl.ifEmpty { old.sourceUrl },
            installed = true,
        )
        val next = cur.toMutableList()
        next[idx] = updated
        _history.value = next
        sp(ctx).edit().putString(KEY_HISTORY, json.encodeToString(next)).apply()
    }
    /**
     * A const inside the object is usable above its declaration, so its position after the history
     * functions does not matter.
     */
    private const val KEY_HISTORY = "download_history"
}
