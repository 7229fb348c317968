package com.taldaza.store.data

object Catalog {
    /**
     * Resolve a category id to its top-level root (apps or games), walking
     * up the ancestor chain. Returns null for a null id, for categories outside
     * those roots, or when the chain loops.
     */
    fun root(id: Int?, categories: List<Category>): Int? {
        val byId = categories.associateBy { it.id }
        val roots = categories.filter { it.parent == 0 && it.slug in setOf("apps", "games") }
        val rootIds = roots.map { it.id }.toSet()
        var cur = id ?: return null
        val seen = HashSet<Int>()
        // add returns false on a revisited id, so a parent loop ends with null.
        while (seen.add(cur)) {
            if (cur in rootIds) return cur
            val c = byId[cur] ?: return null
            // A chain reaching an unknown id or parent 0 outside the roots returns null.
            cur = c.parent
        }
        return null
    }

    /** Items, deduplicated by id, whose category resolves to [root]; order is kept. */
    fun filter(items: List<AppItem>, root: Int, categories: List<Category>): List<AppItem> =
        items.distinctBy { it.id }.filter { root(it.category?.id, categories) == root }

    /**
     * Round robin across the apps and games roots, up to [limit] items. Within each root,
     * items not in [previous] come first; both groups are shuffled.
     */
    fun suggestions(
        items: List<AppItem>,
        categories: List<Category>,
        previous: Set<Int>,
        limit: Int = 12
    ): List<AppItem> {
        val roots = categories.filter { it.parent == 0 && it.slug in setOf("apps", "games") }
        val pools = roots.map { r ->
            val members = filter(items, r.id, categories)
            // Unseen items lead each pool, so repeats appear only after them.
            val fresh = members.filter { it.id !in previous }.shuffled()
            val stale = members.filter { it.id in previous }.shuffled()
            (fresh + stale).toMutableList()
        }
        val out = ArrayList<AppItem>()
        while (out.size < limit) {
            var added = false
            for (pool in pools) {
                // Checked per pool so an odd limit never overshoots.
                if (pool.isNotEmpty() && out.size < limit) {
                    out.add(pool.removeAt(0))
                    added = true
                }
            }
            // Example: limit 5, apps 4 items, games 1 gives A,G,A,A,A; fewer when all pools run
            // dry.
            if (!added) break
        }
        return out
    }
}
