package com.quatara.basnet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatara.basnet.ui.theme.borderDark
import com.quatara.basnet.ui.theme.cardDark
import com.quatara.basnet.ui.theme.surfaceDark
import com.quatara.basnet.ui.theme.textPrimary

/** The rounded, bordered look of the rows in the screens' lists. */
fun Modifier.rowCard(border: Color = borderDark): Modifier =
    fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(cardDark).border(1.dp, border, RoundedCornerShape(8.dp))

/** A titled card; the content is laid out in a Column under the title. */
@Composable
fun BasCardContainer(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(surfaceDark)
            .border(1.dp, borderDark, RoundedCornerShape(8.dp))
            .padding(14.dp),
    ) {
        Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        content()
    }
}
