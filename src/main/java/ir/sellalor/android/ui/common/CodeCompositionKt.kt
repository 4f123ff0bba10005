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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.data.model.CodePattern
import ir.sellalor.android.data.model.countMix

private fun isExpanded(state: MutableState<Boolean>): Boolean { return state.value }

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun patternMap(state: MutableState<Map<Int, CodePattern>>): Map<Int, CodePattern> { return state.value }

private fun defaultText(state: MutableState<String?>): String? { return state.value }

private fun readInt(state: MutableState<Int>): Int { return state.value }

private fun writeInt(state: MutableState<Int>, value: Int) { state.value = value }

@Composable
private fun RafflePatternFieldBody(
    pattern: CodePattern?,
    digits: Int,
    onChange: (CodePattern) -> Unit,
    toN: Int,
    fromN: Int,
    adminDefault: CodePattern?,
    expanded: MutableState<Boolean>,
    defaultPatternText: MutableState<String?>,
    defaultLoadError: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "ترکیب کدها · ${if (adminDefault == null) "پیش\u200cفرض کسب\u200cوکار" else "ویژه\u0654 این دوره"}",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { expanded.value = !expanded.value }) {
                Text(if (expanded.value) "بستن" else "تغییر الگو")
            }
        }
        val body = pattern
        if (body != null) {
            // The triple-repeat part appears only for 3 or more digits. A ratio of zero or below
            // is shown as zero rather than as "every N".
            Text(
                if (!body.enabled) "بدون محدودیت ترکیب"
                else "دو\u200cتکرار: ${
                    if (body.pairEvery > 0) "هر ${faNum(body.pairEvery)} کد" else "صفر"
                }" + if (digits >= 3) " · سه\u200cتکرار: ${
                    if (body.tripleEvery > 0) "هر ${faNum(body.tripleEvery)} کد" else "صفر"
                }" else "",
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (expanded.value) {
            if (pattern != null) {
                CodePatternEditor(pattern, digits, onChange)
            } else {
                Text(
                    defaultText(defaultPatternText)
                        ?: "در حال دریافت الگوی پیش\u200cفرض…",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The only effect of this button here is to set defaultLoadError back to false.
                TextButton(
                    onClick = {
                        defaultLoadError.value = false
                    },
                ) { Text("بارگذاری پیش\u200cفرض") }
            }

            // The toN >= fromN check keeps codesInPeriod at 1 or more. For example, 1..100 gives
            // 100.
            if (pattern != null && pattern.enabled && toN >= fromN) {
                val codesInPeriod = toN - fromN + 1
                // Counts above this size are approximate
                val capped = if (codesInPeriod > 200_000) "~" else ""
                // Keyed on fromN, toN and digits, so countMix reruns only when the range or code
                // length changes. The first component of its result is not used here.
                val (_, twoMax, threeMax) = remember(fromN, toN, digits) { countMix(fromN, toN, digits) }
                val rows = listOf(
                    Triple("دو\u200cتکرار", pattern.pairEvery, twoMax),
                    Triple(
                        tripleLabel(digits),
                        pattern.tripleEvery,
                        threeMax,
                    ),
                )
                val warnings = buildList {
                    for (r in rows) {
                        val label = r.first
                        val every = r.second
                        val maxCap = r.third
                        // A ratio of zero or below means this repeat type has no quota, so it
                        // never warns.
                        if (every <= 0) continue
                        // No codes of this kind exist in the range, so any positive ratio can
                        // never be met.
                        if (maxCap == 0) {
                            add(
                                "در بازه\u0654 این دوره کد $label وجود ندارد؛ سهمیه\u0654 آن قابل تأمین نیست",
                            )
                        } else {
                            // Widened to Long so that a large count times a large ratio cannot
                            // overflow Int. For example, 50 such codes at one every 10 cover 500
                            // sales, so a 1,000-code period gets a warning.
                            val need = maxCap.toLong() * every.toLong()
                            if (need < codesInPeriod) {
                                add(
                                    "در این بازه ${capped}${faNum(maxCap)} کد $label هست؛ با این نسبت موجودی " +
                                        "تقریباً تا فروش ${capped}${faNum(need)} کد اول تأمین می\u200cشود",
                                )
                            }
                        }
                    }
                }
                // Each warning gets its own amber line. Nothing is shown when every quota is
                // covered for the whole period.
                for (line in warnings) {
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFB45309),
                    )
                }
            }
            Text(
                "این الگو در خود دوره ذخیره می\u200cشود؛ تغییر پیش\u200cفرض، دوره\u200cهای قبلی را عوض نمی\u200cکند.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
