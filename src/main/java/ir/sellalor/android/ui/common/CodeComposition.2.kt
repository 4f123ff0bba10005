package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.sellalor.android.data.model.CodePattern

/**
 * ویرایشگر کامل «ترکیب کُد»: سوئیچ فعال‌بودن + نسبت و سهمیه برای دو رقم یکسان،
 * و (برای کُد سه‌رقمی به بالا) همین سه کلید برای رقم ملاک. هر تغییر
 * از طریق [onChange] برگردانده می‌شود.
 */
@Composable
fun CodePatternEditor(
    value: CodePattern,
    digits: Int,
    onChange: (CodePattern) -> Unit,
) {
    // All edits copy from this digit-specific pattern, not from value, so onChange always receives
    // a pattern derived from forDigits(digits).
    val master = value.forDigits(digits)
    // With fewer than two digits nothing is editable and onChange is never called.
    if (digits < 2) {
        Text(
            "کدهای تک‌رقمی تکرار رقم ندارند",
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "اعمال الگوی ترکیب کدها",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Keyed on master and onChange so the lambda is rebuilt after every edit. A stale
            // master would be copied, silently undoing earlier changes. Each setter replaces
            // exactly one field.
            val setEnabled = remember(master, onChange) {
                { v: Boolean -> onChange(master.copy(enabled = v)) }
            }
            Switch(checked = master.enabled, onCheckedChange = setEnabled)
        }
        // Turning the switch off only hides these fields. Their values stay in master because copy
        // changes enabled alone.
        if (master.enabled) {
            val setPairEvery = remember(master, onChange) {
                { v: Int -> onChange(master.copy(pairEvery = v)) }
            }
            PatternRatio("دو رقم یکسان", master.pairEvery, setPairEvery)
            val setPairMin = remember(master, onChange) {
                { v: Int -> onChange(master.copy(pairMin = v)) }
            }
            PatternLimit("حداقل خرید برای دو رقم یکسان", master.pairMin, setPairMin)
            val setPairMax = remember(master, onChange) {
                { v: Int -> onChange(master.copy(pairMax = v)) }
            }
            PatternLimit("سقف دو رقم یکسان در هر خرید", master.pairMax, setPairMax)

            // Two-digit codes never show or change the triple fields.
            if (digits >= 3) {
                val tripleLabel = tripleLabel(digits)
                val setTripleEvery = remember(master, onChange) {
                    { v: Int -> onChange(master.copy(tripleEvery = v)) }
                }
                PatternRatio(tripleLabel, master.tripleEvery, setTripleEvery)
                val setTripleMin = remember(master, onChange) {
                    { v: Int -> onChange(master.copy(tripleMin = v)) }
                }
                PatternLimit("حداقل خرید برای " + tripleLabel(digits), master.tripleMin, setTripleMin)
                val setTripleMax = remember(master, onChange) {
                    { v: Int -> onChange(master.copy(tripleMax = v)) }
                }
                PatternLimit("سقف " + tripleLabel(digits) + " در هر خرید", master.tripleMax, setTripleMax)
            }

            Text(
                "صفر نسبت یعنی سهمیهٔ صفر از آن نوع؛ کفِ «هر x کد» تضمینی است و باقیمانده با همان نسبت به قرعه می‌رود تا خریدهای کوچک هم شانس داشته باشند. «حداقل خرید» و «سقف» فقط وقتی تیک بخورند اعمال می‌شوند؛ بدون تیک همهٔ خریدها شرکت می‌کنند و سقفی نیست. صفر ابتدایی هم رقم محسوب می‌شود.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            if (digits > 3) {
                Text(
                    "در کدهای بلندتر، بیشترین تکرار یک رقم ملاک است؛ مثلاً ۱۱۲۲ در گروه دو\u200cتکرار است.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Invalid ratios only show a message here. onChange still fires with the invalid
            // pattern.
            if (!master.isValid()) {
                ErrorText("نسبت‌ها نامعتبرند؛ مجموع سهمیه‌ها نباید بیشتر از تعداد خرید باشد")
            }
        }
    }
}
