package com.quatara.basnet.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatara.basnet.core.model.DiagnosticStep
import com.quatara.basnet.ui.theme.statusGreen
import com.quatara.basnet.ui.theme.statusRed
import com.quatara.basnet.ui.theme.statusYellow
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary

/** Colour of a pass / warn / fail verdict; anything else is grey. */
fun statusColor(status: String): Color = when (status) {
    "pass" -> statusGreen
    "warn" -> statusYellow
    "fail" -> statusRed
    else -> textSecondary
}

/** One rung of the diagnostic ladder: name, verdict, detail and, when it did not pass, the hint. */
@Composable
fun DiagStepItem(step: DiagnosticStep) {
    Column(
        modifier = Modifier.rowCard().padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(step.status.uppercase(), color = statusColor(step.status), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(modifier = Modifier.width(8.dp))
            Text(step.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(step.detail, color = textSecondary, fontSize = 12.sp)
        if (step.hint.isNotEmpty()) {
            Text(step.hint, color = statusColor(step.status), fontSize = 11.sp)
        }
    }
}
