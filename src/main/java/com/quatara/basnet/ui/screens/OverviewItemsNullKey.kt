package com.quatara.basnet.ui.screens

// Yields no key for any item.
object OverviewItemsNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to its default key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
