package com.taldaza.store.data

/**
 * Endless-scroll state machine for a single taxonomy listing.
 *
 * Pages are asked for one at a time, and every rule that decides WHAT to ask
 * for and WHETHER an answer may be applied lives here as plain data: no I/O,
 * no dispatchers, no android classes.
 *
 * The rules it protects:
 *  - a page request carries the generation it was made FOR, so a response
 *    that outlives a retarget is recognised as stale on arrival;
 *  - a request is only issued when no other request is in flight;
 *  - a failure is recorded in `failed` and ends the in-flight request.
 */
data class CatalogPaging(
    val root: Int? = null,
    val items: List<AppItem> = emptyList(),
    val page: Int = 0,
    val pages: Int = 1,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val generation: Int = 0,
) {
    /**
     * A null root never has more. A fresh state for a root (page 0, pages 1) has exactly one page
     * to claim.
     */
    val hasMore: Boolean get() = root != null && page < pages

    /**
     * Claim the next page, or do nothing when there is none to claim.
     *
     * Returns the SAME state and no request whenever a request is already in
     * flight or nothing is left. Claiming clears the failure flag.
     */
    fun request(): Pair<CatalogPaging, PageRequest?> {
        if (loading || !hasMore) return this to null
        val claimed = copy(loading = true, failed = false)
        // hasMore already required a non-null root. The request pins this generation, so a later
        // reset makes it stale.
        return claimed to PageRequest(root = root!!, page = page + 1, generation = generation)
    }

    /**
     * Apply a successful response, unless it answers a request that has since
     * been retired. Items are merged and de-duplicated by id, because a
     * re-fetched version of the same root can overlap.
     */
    fun accept(request: PageRequest, response: AppPage): CatalogPaging {
        if (!matches(request)) return this
        // A response for a different page than asked is treated as a failure;
        // its items are not applied and `page` does not advance.
        if (response.page != request.page) return copy(loading = false, failed = true)
        // distinctBy keeps the first occurrence, so an item already listed keeps its place and a
        // duplicate from the new page is dropped.
        val merged = (items + response.items).distinctBy { it.id }
        return copy(
            items = merged,
            page = request.page,
            pages = response.pages.coerceAtLeast(0),
            loading = false,
            failed = false,
        )
    }

    /**
     * Retire a failed request. Deliberately does NOT decrement `page`: the
     * failure flag, not a rewound counter, records what happened.
     */
    fun reject(request: PageRequest): CatalogPaging =
        if (matches(request)) copy(loading = false, failed = true) else this

    /**
     * Retarget to a new taxonomy root. The generation bump is what gets an
     * in-flight response for the OLD root rejected when it finally lands.
     */
    fun reset(root: Int?): CatalogPaging =
        CatalogPaging(root = root, generation = generation + 1)

    /**
     * Once a request is accepted or rejected, loading is false, so a repeated answer to it no
     * longer matches.
     */
    private fun matches(request: PageRequest): Boolean =
        loading && request.root == root &&
            request.generation == generation && request.page == page + 1

    /**
     * A null response yields page 0 and pages 0, so hasMore is false and nothing more is
     * requested.
     */
    companion object {
        /** State after the FIRST page of a given root lands. */
        fun first(root: Int?, response: AppPage?, generation: Int): CatalogPaging =
            CatalogPaging(
                root = root,
                items = (response?.items ?: emptyList()).distinctBy { it.id },
                page = response?.page ?: 0,
                pages = response?.pages ?: 0,
                generation = generation,
            )
    }
}
