package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.data.model.CodePattern
import kotlinx.coroutines.CoroutineScope

// Settings card for one digit length: title, enable switch, pair and triple ratio and limit
// fields, the available full-range counts, the validity error and the save button.
@Composable
private fun PatternSettingsItem(
    digits: Int,
    pattern: CodePattern,
    busy: Boolean,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    triple: Triple<Int, Int, Int>,
    range: IntRange,
    range1: IntRange,
    range2: IntRange,
    saveState: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("کدهای ${faNum(digits)} رقمی", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Text(if (pattern.enabled) "الگو فعال است" else "بدون محدودیت ترکیب", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // Keyed on digits and pattern so the lambda always captures the current pattern. Not
            // passing busy is harmless here, since the switch is disabled while busy.
            Switch(pattern.enabled, onCheckedChange = remember(digits, pattern) { { setPatternEnabled(digits, pattern, state, it) } }, enabled = !busy)
        }
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = .75f)) { PatternSettingsSurface(pattern, range, range1, digits, range2) }
        if (pattern.enabled) {
            // busy is a key because it is captured inside the lambda. Without it, a recomposition
            // after busy changes would keep calling the setter with the old value.
            PatternRatio("دو رقم یکسان", pattern.pairEvery, remember(busy, digits, pattern) { { setPairEvery(busy, digits, pattern, state, it) } })
            PatternLimit("حداقل خرید برای دو رقم یکسان", pattern.pairMin, remember(busy, digits, pattern) { { setPairMin(busy, digits, pattern, state, it) } })
            PatternLimit("سقف دو رقم یکسان در هر خرید", pattern.pairMax, remember(busy, digits, pattern) { { setPairMax(busy, digits, pattern, state, it) } })
            // Triple settings appear only for three or more digits, since a shorter code cannot
            // hold three equal digits.
            if (digits >= 3) {
                PatternRatio(tripleLabel(digits), pattern.tripleEvery, remember(busy, digits, pattern) { { setTripleEvery(busy, digits, pattern, state, it) } })
                PatternLimit("حداقل خرید برای ${tripleLabel(digits)}", pattern.tripleMin, remember(busy, digits, pattern) { { setTripleMin(busy, digits, pattern, state, it) } })
                PatternLimit("سقف ${tripleLabel(digits)} در هر خرید", pattern.tripleMax, remember(busy, digits, pattern) { { setTripleMax(busy, digits, pattern, state, it) } })
            }
            // Only the second and third values of triple are shown, and the third only when the
            // triple settings are present.
            Text(
                "موجودی بازهٔ کامل: ${faNum(triple.second)} دو‌تکرار" + if (digits >= 3) " · ${faNum(triple.third)} سه‌تکرار" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // The error shows only while the pattern is enabled. The save button checks isValid()
            // regardless of the switch.
            if (!pattern.isValid()) ErrorText("نسبت‌ها نامعتبرند؛ مجموع سهمیه‌ها نباید بیشتر از خرید باشد")
        }
        // Re-keyed on pattern so savePattern receives the edited pattern rather than the first one
        // composed.
        AppButton(if (pattern.enabled) "ذخیرهٔ الگوی ${faNum(digits)} رقمی" else "ذخیره به‌صورت غیرفعال", remember(digits, scope, pattern) { { savePattern(digits, scope, saveState, pattern) } }, enabled = pattern.isValid() && !busy, working = busy)
    }
}
