/*
 * Renders the lazy list item at an index by passing its diagnostic step to DiagStepItem.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quatara.basnet.core.model.DiagnosticStep

class OverviewItemsContent(private val items: List<DiagnosticStep>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) = DiagStepItem(items[index])
}
