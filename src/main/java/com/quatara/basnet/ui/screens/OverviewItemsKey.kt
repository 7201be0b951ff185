/*
 * Gives a lazy list the key for an index by applying the supplied key function to that step.
 */
package com.quatara.basnet.ui.screens

import com.quatara.basnet.core.model.DiagnosticStep

class OverviewItemsKey(
    private val key: (DiagnosticStep) -> Any?,
    private val items: List<DiagnosticStep>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
