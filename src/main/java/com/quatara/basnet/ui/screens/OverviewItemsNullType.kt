package com.quatara.basnet.ui.screens

// Default content type for overview list items: always null.
object OverviewItemsNullType : (Any?) -> Nothing? {
    /**
     * Every step gets the same null content type, so all rows share one pool of reusable items.
     */
    override fun invoke(item: Any?): Nothing? = null
}
