/*
 * Holds one fixed header fragment for the scenarios list as a shared lambda instance, built once
 * and reused on every composition.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary

/** Composable lambda bodies from ScenariosScreen.kt, shared as singletons. */
object ComposableSingletonsScenariosScreenKt {
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item body. It emits a
     * bold title, a 2 dp spacer and a smaller subtitle, with no enclosing Column.
     */
    internal val scenariosHeaderItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = "Automated Scenarios",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = textPrimary,
        )
        // A 2 dp gap keeps the subtitle close beneath the 22 sp title.
        Spacer(Modifier.height(2.dp))
        Text(
            text = "Declarative acceptance test plans with automated assertions",
            fontSize = 12.sp,
            color = textSecondary,
        )
    }
}
