package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.data.model.CodeMixRequest

/**
 * Content of the purchase composition card: a header with the edit toggle, a summary line of the
 * distinct/pair/triple quotas and, while expanded, the per-purchase steppers and reset controls.
 */
@Composable
private fun PurchaseCompositionContent(
    constrained: Boolean,
    repeatBounds: Pair<IntRange, IntRange>?,
    distinctBounds: IntRange?,
    digits: Int,
    distinctCount: Long,
    mix: CodeMixRequest,
    onMixChange: (CodeMixRequest?) -> Unit,
    customMix: CodeMixRequest?,
    expandedState: MutableState<Boolean>,
) {
    // Writes go to the caller-owned state, so the caller controls and keeps the expanded flag.
    var expanded by expandedState
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (customMix == null) "ترکیب طبق الگوی دوره" else "ترکیب سفارشی این خرید",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
            )
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "بستن" else "ویرایش")
            }
        }
        // The summary shows ranges only when both repeat and distinct bounds are known; otherwise
        // it shows the exact counts of the current mix.
        val summary = if (!constrained) {
            "بدون محدودیت ترکیب"
        } else if (repeatBounds != null && distinctBounds != null) {
            fmtBounds(distinctBounds) + " بدون تکرار · " +
                fmtBounds(repeatBounds.first) + " دو\u200cتکرار" +
                (if (digits >= 3) " · " + fmtBounds(repeatBounds.second) + " سه\u200cتکرار" else "")
        } else {
            // Clamped at zero so the summary never shows a negative count; the error below reports
            // the overflow instead.
            faNum(distinctCount.coerceAtLeast(0L)) + " بدون تکرار · " +
                faNum(mix.pairCount) + " دو\u200cتکرار" +
                (if (digits >= 3) " · " + faNum(mix.tripleCount) + " سه\u200cتکرار" else "")
        }
        Text(summary, style = MaterialTheme.typography.labelSmall)
        if (expanded) {
            // The third argument is true only while distinctCount is positive, so it is false once
            // the quotas reach or pass the purchase count.
            CompositionStepper("دو رقم یکسان", mix.pairCount, distinctCount > 0L) {
                onMixChange(mix.copy(pairCount = it))
            }
            if (digits >= 3) {
                CompositionStepper(tripleLabel(digits), mix.tripleCount, distinctCount > 0L) {
                    onMixChange(mix.copy(tripleCount = it))
                }
            }
            if (!constrained) {
                // Resubmits the current mix unchanged so it is stored as this purchase's custom
                // mix.
                TextButton(onClick = { onMixChange(mix) }) {
                    Text("اعمال این ترکیب")
                }
            }
            // A null mix drops the custom composition and falls back to the period pattern.
            TextButton(onClick = { onMixChange(null) }) {
                Text("بازگشت به الگوی دوره")
            }
            Text(
                "فقط برای همین خرید؛ تعدادهای سفارشی با تغییر تعداد خرید ثابت می\u200cمانند. اولویت با حفظ توزیع است.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // A negative distinctCount means the pair and triple quotas together exceed the purchase
        // count, so the error stays visible whether or not the card is expanded.
        if (distinctCount < 0L) {
            ErrorText("مجموع سهمیه\u200cها بیشتر از تعداد خرید است؛ ترکیب یا تعداد را اصلاح کنید")
        }
    }
}
