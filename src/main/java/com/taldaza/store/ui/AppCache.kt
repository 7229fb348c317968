/*
 * Shared id-to-AppDetail map; every get and put locks the map itself.
 */
package com.taldaza.store.ui

import com.taldaza.store.data.AppDetail

object AppCache {
    private val map = HashMap<Int, AppDetail>()
    fun get(id: Int): AppDetail? = synchronized(map) { map[id] }
    fun put(d: AppDetail) { synchronized(map) { map[d.id] = d } }
}
