package com.ixrevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrevan.app.data.Country
import com.ixrevan.app.data.countryFlag
import java.time.Duration
import java.time.OffsetDateTime

private val Gold = Color(0xFFFBBF24)

/** Rounded surface card holding a column of content. */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .border(1.dp, border, RoundedCornerShape(16.dp))
            .padding(16.dp),
        content = content,
    )
}

/** Round badge with the first letter of the name. */
@Composable
fun Avatar(name: String, size: Dp = 48.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(accentSoft).border(1.dp, accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.take(1).uppercase(), color = accent,
            fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** Title and message shown in place of an empty or failed list. */
@Composable
fun EmptyState(title: String, message: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (message.isNotEmpty()) {
            Text(
                message, color = textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** A label above an outlined text field. */
@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    isSecure: Boolean = false,
    textStyle: TextStyle = TextStyle(color = textPrimary, fontSize = 16.sp),
) {
    Column {
        Text(label, color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = textStyle,
            visualTransformation = if (isSecure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (isSecure) KeyboardType.Password else keyboardType),
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = accent, unfocusedBorderColor = border,
    focusedTextColor = textPrimary, unfocusedTextColor = textPrimary, cursorColor = accent,
)

/** Country picker: the chosen country's flag and name, opening a menu of the options. */
@Composable
fun CountryField(value: String, options: List<Country>, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val chosen = options.firstOrNull { it.code == value }
    Column {
        Text("Country", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
        Box {
            Text(
                chosen?.let { "${countryFlag(it.code)} ${it.name}" } ?: "Select your country",
                color = if (chosen != null) textPrimary else textSecondary, fontSize = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, border, RoundedCornerShape(12.dp))
                    .clickable { open = true }
                    .padding(16.dp),
            )
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { c ->
                    DropdownMenuItem(
                        text = { Text("${countryFlag(c.code)} ${c.name}") },
                        onClick = { onChange(c.code); open = false },
                    )
                }
            }
        }
    }
}

/** Tappable accent text. */
@Composable
fun LinkText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Text(
        text,
        color = if (enabled) accent else textSecondary,
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = modifier.clickable(enabled = enabled, onClick = onClick).padding(vertical = 4.dp),
    )
}

/** Full-width accent button. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = accent, contentColor = Color.White,
            disabledContainerColor = accentSoft, disabledContentColor = textSecondary,
        ),
        contentPadding = PaddingValues(vertical = 14.dp),
        modifier = modifier.fillMaxWidth(),
    ) { Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }
}

/** Small pill button, filled with the accent or outlined. */
@Composable
fun PillButton(text: String, onClick: () -> Unit, filled: Boolean = true) {
    val shape = RoundedCornerShape(50)
    Text(
        text,
        color = if (filled) Color.White else accent,
        fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(shape)
            .background(if (filled) accent else Color.Transparent)
            .border(1.dp, accent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** Selectable chip, used for choices such as a currency. */
@Composable
fun SelectChip(label: String, selected: Boolean, onClick: () -> Unit) = PillButton(label, onClick, filled = selected)

/** Screen heading with optional trailing content. */
@Composable
fun ScreenTitle(title: String, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        trailing()
    }
}

/** Back arrow and title for a sub-screen. */
@Composable
fun ScreenTopBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary) }
        Text(title, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/** Five stars for an average rating, with the number of ratings. */
@Composable
fun Stars(rating: Double, count: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        for (i in 1..5) {
            val filled = i <= Math.round(rating)
            Icon(
                if (filled) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = null, tint = if (filled) Gold else border,
                modifier = Modifier.size(14.dp),
            )
        }
        Text(" ($count)", color = textSecondary, fontSize = 12.sp)
    }
}

/**
 * Uses the default locale's grouping, so 1000 becomes "1,000" in an English locale.
 */
fun formatCoins(n: Long): String = String.format("%,d", n)

/** Compact relative timestamp ("2h ago"). */
fun timeAgoText(iso: String?): String {
    // A missing timestamp, or one OffsetDateTime cannot parse, yields an empty string, so callers
    // still render an empty Text.
    if (iso == null) return ""
    return try {
        // A timestamp in the future gives a negative difference and falls into "Just now". Integer
        // division truncates: 150 minutes gives "2h ago", and 3000 minutes gives "2d ago".
        val diff = Duration.between(OffsetDateTime.parse(iso), OffsetDateTime.now()).toMinutes()
        when {
            diff < 1 -> "Just now"
            diff < 60 -> "${diff}m ago"
            diff < 1440 -> "${diff / 60}h ago"
            else -> "${diff / 1440}d ago"
        }
    } catch (e: Exception) {
        ""
    }
}
