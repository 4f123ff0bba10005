package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.CodePattern
import ir.sellalor.android.data.raffle.RaffleApi

@Composable
private fun PatternLimit(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit,
) {
    // Zero means the limit is off, and any positive value is an active limit.
    val active = value > 0
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checking keeps the current value, or 1 if it was 0. Unchecking stores 0.
        Checkbox(
            checked = active,
            onCheckedChange = { checked -> onValueChange(if (checked) value.coerceAtLeast(1) else 0) },
            modifier = Modifier.size(36.dp),
        )
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Disabled at 1, so stepping down never reaches 0, which means unchecked.
        TextButton(
            onClick = { onValueChange(value - 1) },
            enabled = active && value > 1,
            content = { AppIconStepDown(contentDescription = "-") },
        )
        // Typed digits are normalized with toEnDigits, so "۱۲" becomes 12. Input with no digits is
        // ignored, so the field cannot set 0. A number too large for Int is also ignored. Anything
        // else is raised to at least 1.
        AppTextField(
            value = if (value == 0) "" else value.toString(),
            onValueChange = { raw ->
                val number = raw.toEnDigits().filter { it.isDigit() }
                if (number.isNotEmpty()) onValueChange(number.toIntOrNull()?.coerceAtLeast(1) ?: return@AppTextField)
            },
            label = "",
            modifier = Modifier.width(72.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            enabled = active,
            placeholder = "۱",
        )
        // Disabled at Int.MAX_VALUE so the increment cannot wrap to a negative value.
        TextButton(
            onClick = { onValueChange(value + 1) },
            enabled = active && value < Int.MAX_VALUE,
            content = { AppIconStepUp(contentDescription = "+") },
        )
    }
}

@Composable
fun RafflePatternField(
    value: CodePattern?,
    digits: Int,
    start: Int,
    end: Int,
    defaultExpanded: Boolean = false,
    onChange: (CodePattern?) -> Unit,
) {
    val expanded = remember { mutableStateOf(defaultExpanded) }
    var autoPatterns by remember { mutableStateOf<Map<Int, CodePattern>?>(null) }
    val patternError = remember { mutableStateOf<String?>(null) }
    val autoDigits = remember { mutableStateOf(0) }
    // Loads the template patterns only when no pattern has been given
    LaunchedEffect(autoDigits.value) {
        // Changing autoDigits reruns this load.
        if (value != null) return@LaunchedEffect
        val (result, patterns) = RaffleApi.codePatterns()
        autoPatterns = patterns
        // The message is kept only on failure and is cleared after a successful reload.
        patternError.value = result.message.takeUnless { result.isSuccess }
    }

    // An explicit value takes precedence over the template for this digit count. The result is
    // null if neither exists.
    val generatedPattern = (value ?: autoPatterns?.get(digits))?.forDigits(digits)
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
    ) {
        RafflePatternContent(
            generatedPattern,
            digits,
            onChange,
            end,
            start,
            value,
            expanded,
            patternError,
            autoDigits,
        )
    }
}
