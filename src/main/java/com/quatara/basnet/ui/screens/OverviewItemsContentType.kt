/*
 * Gives a lazy list the content type for an index by applying the supplied function to that step.
 */
package com.quatara.basnet.ui.screens

import com.quatara.basnet.core.model.DiagnosticStep

class OverviewItemsContentType(
    private val contentType: (DiagnosticStep) -> Any?,
    private val items: List<DiagnosticStep>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
