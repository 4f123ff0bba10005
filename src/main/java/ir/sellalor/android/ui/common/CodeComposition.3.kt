package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.CodePattern

// هر تابع فقط یک فیلد الگو را عوض می‌کند و بقیه را دست‌نخورده نگه می‌دارد.
fun codePatternEditorSetFlag(onChange: (CodePattern) -> Unit, pattern: CodePattern, flag: Boolean) {
    // copy is called with positional arguments, so their order must match the declared order of
    // CodePattern's seven properties. Here only the first one is replaced.
    onChange(
        pattern.copy(
            flag, pattern.component2(), pattern.component3(), pattern.component4(),
            pattern.component5(), pattern.component6(), pattern.component7(),
        )
    )
}

/**
 * Field1 replaces the second property. Each FieldN setter replaces property N + 1 and passes the
 * rest through unchanged.
 */
fun codePatternEditorSetField1(onChange: (CodePattern) -> Unit, pattern: CodePattern, value: Int) {
    onChange(
        pattern.copy(
            pattern.component1(), value, pattern.component3(), pattern.component4(),
            pattern.component5(), pattern.component6(), pattern.component7(),
        )
    )
}

fun codePatternEditorSetField2(onChange: (CodePattern) -> Unit, pattern: CodePattern, value: Int) {
    onChange(
        pattern.copy(
            pattern.component1(), pattern.component2(), value, pattern.component4(),
            pattern.component5(), pattern.component6(), pattern.component7(),
        )
    )
}

fun codePatternEditorSetField3(onChange: (CodePattern) -> Unit, pattern: CodePattern, value: Int) {
    onChange(
        pattern.copy(
            pattern.component1(), pattern.component2(), pattern.component3(), value,
            pattern.component5(), pattern.component6(), pattern.component7(),
        )
    )
}

fun codePatternEditorSetField4(onChange: (CodePattern) -> Unit, pattern: CodePattern, value: Int) {
    onChange(
        pattern.copy(
            pattern.component1(), pattern.component2(), pattern.component3(), pattern.component4(),
            value, pattern.component6(), pattern.component7(),
        )
    )
}

fun codePatternEditorSetField5(onChange: (CodePattern) -> Unit, pattern: CodePattern, value: Int) {
    onChange(
        pattern.copy(
            pattern.component1(), pattern.component2(), pattern.component3(), pattern.component4(),
            pattern.component5(), value, pattern.component7(),
        )
    )
}

fun codePatternEditorSetField6(onChange: (CodePattern) -> Unit, pattern: CodePattern, value: Int) {
    onChange(
        pattern.copy(
            pattern.component1(), pattern.component2(), pattern.component3(), pattern.component4(),
            pattern.component5(), pattern.component6(), value,
        )
    )
}

/** ورودی عدد «هر … کد» با دکمه‌های افزایش و کاهش؛ صفر به‌صورت خانهٔ خالی نمایش داده می‌شود. */
@Composable
private fun PatternRatio(label: String, every: Int, onChange: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "هر", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Disabled at Int.MAX_VALUE so every + 1 can never wrap around to a negative number.
            TextButton(onClick = { onChange(every + 1) }, enabled = every < Int.MAX_VALUE) {
                Text("+")
            }
            // Zero is shown as an empty box, and clearing the box sends 0 back, so the two stay
            // consistent. Characters that are not digits are dropped after toEnDigits. A digit
            // string too large for Int gives null from toIntOrNull, so the edit is ignored and the
            // previous value stays.
            AppTextField(
                value = if (every == 0) "" else every.toString(),
                onValueChange = { raw ->
                    val digits = raw.toEnDigits().filter(Char::isDigit)
                    if (digits.isEmpty()) onChange(0) else digits.toIntOrNull()?.let(onChange)
                },
                label = "تعداد کد",
                modifier = Modifier.width(72.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // Disabled at zero, so these buttons never push the count below 0.
            TextButton(onClick = { onChange(every - 1) }, enabled = every > 0) {
                Text("−")
            }
            Text(
                "کد", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
