package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.CodeMixReport

/** یک ردیف شمارندهٔ ±، برای شمارندهٔ ترکیب کد. */
@Composable
private fun CompositionStepper(
    label: String,
    value: Int,
    canIncrease: Boolean,
    onChange: (Int) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.weight(1f))
        // Disabled at 0, so this button never sends a negative count.
        TextButton(onClick = { onChange(value - 1) }, enabled = value > 0) { Text("−") }
        // Zero shows as an empty field, and clearing the field sends 0. Non-digits are dropped
        // after toEnDigits, so "1a2" sends 12; a number too large for Int parses to null and that
        // edit is ignored.
        AppTextField(
            value = if (value == 0) "" else value.toString(), onValueChange = { raw ->
                val digits = raw.toEnDigits().filter { it.isDigit() }
                if (digits.isEmpty()) onChange(0) else digits.toIntOrNull()?.let(onChange)
            }, label = "تعداد", modifier = Modifier.width(80.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        // The upper limit comes only from the caller through canIncrease.
        TextButton(onClick = { onChange(value + 1) }, enabled = canIncrease) { Text("+") }
    }
}

/**
 * گزارش ترکیب کد؛ داده مستقیم از
 * [ir.sellalor.android.data.model.CodeMixReport]. اگر گزارش null باشد چیزی نمایش داده نمی‌شود.
 */
@Composable
fun CompositionReport(report: CodeMixReport?, digits: Int) {
    // A null report renders nothing, not even the empty surface.
    if (report == null) return
    Surface(shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .35f)) { CompositionReportContent(report, digits) }
}
