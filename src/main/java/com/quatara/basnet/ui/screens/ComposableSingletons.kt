/*
 * Supplies fixed composable content for a scenarios screen: small tinted icons for moving and
 * deleting steps, grey hint texts for step and plan fields, button labels and a list header. Each
 * piece is stored once as a val. Every use therefore receives the same lambda instance. None of
 * them takes arguments or reads state, so no call order applies. The receiver type matches the
 * slot each one fills: a plain lambda for icon and hint slots, RowScope for button rows, and
 * LazyItemScope for a lazy list item.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatara.basnet.ui.theme.statusRed
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary

/**
 * Holder for composable lambdas with static content used by the scenarios screen,
 * kept as singletons so the same instances are reused across compositions.
 */
object ComposableSingletons {
    
    object ScenariosScreenKt {
        /**
         * Down-arrow icon at 16 dp in the secondary text colour, with the accessibility label
         * "Move Down".
         */
        internal val moveDownIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ArrowDownward,
                contentDescription = "Move Down",
                modifier = Modifier.size(16.dp),
                tint = textSecondary
            )
        }
        
        /**
         * Same size and tint as the down arrow, so the two reorder controls look alike.
         */
        internal val moveUpIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ArrowUpward,
                contentDescription = "Move Up",
                modifier = Modifier.size(16.dp),
                tint = textSecondary
            )
        }
        
        /**
         * Grey hint text. As a parameterless lambda it can fill any slot that takes one, such as a
         * field label.
         */
        internal val stepNameLabel: @Composable () -> Unit = {
            Text("Step Name", color = textSecondary)
        }
        
        /**
         * The addresses in these hints are sample text only. Nothing here checks what the user
         * types.
         */
        internal val peerHostLabel: @Composable () -> Unit = {
            Text("Peer Host IP (e.g. 10.1.50.232)", color = textSecondary)
        }
        
        internal val testDomainLabel: @Composable () -> Unit = {
            Text("Domain to resolve (e.g. google.com)", color = textSecondary)
        }
        
        internal val targetHostLabel: @Composable () -> Unit = {
            Text("Target (gateway, 1.1.1.1, or IP)", color = textSecondary)
        }
        
        /**
         * The hint shows that several statuses may be given, separated by commas. No parsing
         * happens in this lambda.
         */
        internal val allowedStatusLabel: @Composable () -> Unit = {
            Text("Allowed status (e.g. 'pass' or 'pass, warn')", color = textSecondary)
        }
        
        /**
         * Tinted statusRed rather than textSecondary, which sets delete apart from the grey arrows
         * at the same 16 dp size.
         */
        internal val deleteIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete",
                modifier = Modifier.size(16.dp),
                tint = statusRed
            )
        }
        
        /**
         * The RowScope receiver means it is laid out inside a Row, as button content is.
         */
        internal val addStepButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                "Add Step",
                color = Color.Black,
                fontWeight = FontWeight.Bold
            )
        }
        
        /**
         * The enclosing Row places the icon, a 4 dp gap and the label from left to right. The
         * icon's null contentDescription leaves the text as the only spoken label.
         */
        internal val addStepWithIconButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(4.dp))
            Text("Add Step", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        
        internal val planNameLabel: @Composable () -> Unit = {
            Text("Scenario Plan Name", color = textSecondary)
        }
        
        internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
            Text("Cancel", color = textPrimary)
        }
        
        /**
         * Black, bold and 12 sp, while Cancel above uses the primary text colour.
         */
        internal val loadButtonContent: @Composable RowScope.() -> Unit = {
            Text("Load", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        }
        
        /**
         * The LazyItemScope receiver lets it be emitted as one item of a lazy list, here acting as
         * a section header.
         */
        internal val templatesHeaderItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "PRE-CONFIGURED BENCHMARK TEMPLATES",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = textSecondary
            )
        }
        
        /**
         * Black text at default weight, unlike the bold "Add Step" label.
         */
        internal val addFirstStepButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                "Add First Step",
                color = Color.Black
            )
        }
    }
}
