package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import ir.sellalor.android.data.model.CodePattern
import ir.sellalor.android.data.model.countMix
import ir.sellalor.android.data.raffle.RaffleApi
import kotlin.math.pow

// Label of the raffle pattern field's toggle button.
@Composable
private fun RafflePatternButtonText(expanded: MutableState<Boolean>) {
    Text(if (expanded.value) "بستن" else "تغییر")
}

private fun incrementRaffleCount(state: MutableState<Int>) {
    state.value = state.value + 1
}

@Composable
fun CodePatternSettings() {
    val templates = remember { mutableStateOf<Map<Int, CodePattern>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf(emptySet<Int>()) }
    // Bumping this value reloads the patterns from the server.
    val refreshCount = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on refreshCount, so each bump cancels and reruns the fetch. The map is stored even
    // when the call fails, so a failed reload can leave templates null.
    LaunchedEffect(refreshCount.value) {
        val (result, map) = RaffleApi.codePatterns()
        templates.value = map
        error.value = if (result.isSuccess) null else result.message
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "پیش\u200cنمایش و تنظیم جداگانه برای کدهای ۲، ۳ و ۴ رقمی؛ فقط برای دوره\u200cهای جدید",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Until a map arrives, only the status text and retry button show; a failure shows its
        // message instead of the loading text.
        if (templates.value == null) {
            Text(error.value ?: "در حال دریافت…", style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { incrementRaffleCount(refreshCount) }) {
                Text("بروزرسانی")
            }
            return@Column
        }
        listOf(2, 3, 4).forEach { digits ->
            val pattern = templates.value?.get(digits)?.forDigits(digits) ?: return@forEach
            // With totalRange 2..4 and mixRange 1..3, the default period below is 3..7, because
            // the upper ends set its lower bound.
            val (totalRange, mixRange) = pattern.requestBounds(10, digits)
            // What is left of the ten slots after the requested ranges, never below zero.
            val defaultPeriod = (10 - totalRange.last - mixRange.last).coerceAtLeast(0)..(10 - totalRange.first - mixRange.first).coerceAtLeast(0)
            // Spans every code of this length, 0..999 for three digits, and is kept across
            // recompositions for the same digit count.
            val sample = remember(digits) { countMix(0, 10.0.pow(digits).toInt() - 1, digits) }
            val isSelected = digits in selected.value
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (pattern.enabled) MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        ) {
            codePatternRow(pattern, isSelected, digits, sample, scope, templates, defaultPeriod, totalRange, mixRange, selected)
        }
        }
    }
}
