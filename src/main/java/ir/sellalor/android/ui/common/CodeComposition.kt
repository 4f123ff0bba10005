/*
 * Builds the Compose UI that controls how many repeated-digit codes go into raffle purchases. It
 * provides editors for a CodePattern and a per-purchase CodeMixRequest override, a report that
 * compares requested and selected counts, and a settings screen for the 2-, 3- and 4-digit
 * templates. Patterns flow down as values, and edits flow back up as new values: a copied pattern
 * or mix, a rebuilt map, or null. RafflePatternField and CodePatternSettings both load templates
 * with RaffleApi.codePatterns inside a LaunchedEffect keyed on a counter, and incrementing that
 * counter triggers a retry. Saving from the settings screen first marks the digit length as busy
 * in a shared set, then launches saveCodePattern on a remembered coroutine scope.
 */
package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.CodeMixReport
import ir.sellalor.android.data.model.CodeMixRequest
import ir.sellalor.android.data.model.CodePattern
import ir.sellalor.android.data.model.countMix
import ir.sellalor.android.data.raffle.RaffleApi
import kotlin.math.pow
import kotlin.ranges.IntRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers that build Persian label text for digit counts and number ranges.
private fun tripleLabel(digits: Int): String =
    if (digits > 3) "سه رقم یکسان یا بیشتر" else "سه رقم یکسان"

/**
 * Reads only first and last, so 3..3 prints one number while 2..4 prints both ends joined by the
 * Persian word for "to".
 */
private fun fmtBounds(r: IntRange): String =
    if (r.first == r.last) r.first.faNum() else "${r.first.faNum()} تا ${r.last.faNum()}"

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
    // forDigits adapts the incoming pattern to this code length. Every control below reads and
    // copies this adapted value, so each edit sends the adapted pattern with one field changed,
    // not the raw value.
    val master = value.forDigits(digits)
    // A one-digit code cannot repeat a digit, so only a note is composed here, with no editor and
    // no callback.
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
            // Each setter is remembered with master and onChange as keys, so it is rebuilt
            // whenever the pattern changes. A lambda kept across edits would copy an old master
            // and undo the previous edit.
            val setEnabled = remember(master, onChange) {
                { v: Boolean -> onChange(master.copy(enabled = v)) }
            }
            Switch(checked = master.enabled, onCheckedChange = setEnabled)
        }
        // The ratio and limit rows exist only while the pattern is enabled. Switching it off hides
        // them, but copy keeps their values in the pattern.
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

            // Triple controls need at least three digits. From four digits on, tripleLabel uses
            // the "three or more" wording, matching the rule in the note below that the longest
            // run of one digit decides the class.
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
            // Invalid patterns are still passed to onChange and only flagged here;
            // PatternSettingsItem disables its own save button for them.
            if (!master.isValid()) {
                ErrorText("نسبت‌ها نامعتبرند؛ مجموع سهمیه‌ها نباید بیشتر از تعداد خرید باشد")
            }
        }
    }
}

// هر تابع فقط یک فیلد الگو را عوض می‌کند و بقیه را دست‌نخورده نگه می‌دارد.
fun codePatternEditorSetFlag(onChange: (CodePattern) -> Unit, pattern: CodePattern, flag: Boolean) {
    // copy is called positionally, so each argument lands on the property at the same constructor
    // position as the matching componentN. Here flag takes the first position and the other six
    // are passed through unchanged.
    onChange(
        pattern.copy(
            flag, pattern.component2(), pattern.component3(), pattern.component4(),
            pattern.component5(), pattern.component6(), pattern.component7(),
        )
    )
}

/**
 * Same positional scheme, with value in the second position; SetField2 to SetField6 move it one
 * position further each, up to the seventh.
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
            // Plus is enabled only below Int.MAX_VALUE and minus only above zero, so stepping
            // cannot overflow or produce a negative ratio.
            TextButton(onClick = { onChange(every + 1) }, enabled = every < Int.MAX_VALUE) {
                Text("+")
            }
            // Typed text goes through toEnDigits, then only digit characters are kept. For
            // example, "1a2" becomes 12, clearing the field sends 0, and a number too long for Int
            // makes toIntOrNull return null, so no change is sent.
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

@Composable
private fun PatternLimit(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit,
) {
    // Zero means "limit not set". That is why the field shows it as empty and the steppers and
    // field are disabled while it is zero.
    val active = value > 0
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ticking raises the value to at least 1 (an unticked limit is 0, so it becomes 1), and
        // unticking writes 0. The checkbox is the only control here that writes zero.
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
        // Minus stops at 1, so stepping down cannot switch the limit off.
        TextButton(
            onClick = { onValueChange(value - 1) },
            enabled = active && value > 1,
            content = { AppIconStepDown(contentDescription = "-") },
        )
        // Unlike PatternRatio, an emptied field sends nothing, and any typed number is raised to
        // at least 1. Typing 0 gives 1, and an Int overflow returns from the lambda without a
        // change.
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
        // Disabled at Int.MAX_VALUE so value + 1 cannot wrap around.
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
    // The effect below is keyed only on this counter. It runs once on entry and again after each
    // bump, and a later change of value alone does not start a load.
    val reloadCount = remember { mutableStateOf(0) }
    // Loads the template patterns only when no pattern has been given
    LaunchedEffect(reloadCount.value) {
        // Changing reloadCount reruns this load.
        if (value != null) return@LaunchedEffect
        // codePatterns yields a result and a map keyed by digit count. The map is stored even when
        // the call fails, and the message is kept only on failure, so a successful reload clears
        // an earlier error.
        val (result, patterns) = RaffleApi.codePatterns()
        autoPatterns = patterns
        patternError.value = result.message.takeUnless { result.isSuccess }
    }

    // A pattern given by the caller wins over the loaded template for this digit count. The result
    // stays null until one of them exists, and the body then shows the loading or error text
    // instead of the editor.
    val generatedPattern = (value ?: autoPatterns?.get(digits))?.forDigits(digits)
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
    ) {
        // end goes in as toN and start as fromN, following the body's parameter order.
        RafflePatternFieldBody(
            generatedPattern,
            digits,
            onChange,
            end,
            start,
            value,
            expanded,
            patternError,
            reloadCount,
        )
    }
}

// Settings card for one digit length: title, enable switch, pair and triple ratio and limit
// fields, the available full-range counts, the validity error and the save button.
@Composable
private fun PatternSettingsItem(
    digits: Int,
    pattern: CodePattern,
    busy: Boolean,
    scope: CoroutineScope,
    state: MutableState<Map<Int, CodePattern>?>,
    triple: Triple<Int, Int, Int>,
    singleRange: IntRange,
    pairRange: IntRange,
    tripleRange: IntRange,
    saveState: MutableState<Set<Int>>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("کدهای ${faNum(digits)} رقمی", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Text(if (pattern.enabled) "الگو فعال است" else "بدون محدودیت ترکیب", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // The switch setter does not check busy itself; it is blocked through enabled = !busy,
            // while the other setters also test busy inside.
            Switch(pattern.enabled, onCheckedChange = remember(digits, pattern) { { setPatternEnabled(digits, pattern, state, it) } }, enabled = !busy)
        }
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = .75f)) { PatternHint(pattern, singleRange, pairRange, digits, tripleRange) }
        if (pattern.enabled) {
            // Every setter lambda is remembered with pattern among its keys, so it copies the
            // pattern of the current composition. Each write replaces only this digit's entry in
            // the shared templates map.
            PatternRatio("دو رقم یکسان", pattern.pairEvery, remember(busy, digits, pattern) { { setPatternPairEvery(busy, digits, pattern, state, it) } })
            PatternLimit("حداقل خرید برای دو رقم یکسان", pattern.pairMin, remember(busy, digits, pattern) { { setPatternPairMin(busy, digits, pattern, state, it) } })
            PatternLimit("سقف دو رقم یکسان در هر خرید", pattern.pairMax, remember(busy, digits, pattern) { { setPatternPairMax(busy, digits, pattern, state, it) } })
            if (digits >= 3) {
                PatternRatio(tripleLabel(digits), pattern.tripleEvery, remember(busy, digits, pattern) { { setPatternTripleEvery(busy, digits, pattern, state, it) } })
                PatternLimit("حداقل خرید برای ${tripleLabel(digits)}", pattern.tripleMin, remember(busy, digits, pattern) { { setPatternTripleMin(busy, digits, pattern, state, it) } })
                PatternLimit("سقف ${tripleLabel(digits)} در هر خرید", pattern.tripleMax, remember(busy, digits, pattern) { { setPatternTripleMax(busy, digits, pattern, state, it) } })
            }
            // triple is countMix over the whole code space for this length; its second and third
            // values are shown as the pair and triple stock.
            Text(
                "موجودی بازهٔ کامل: ${faNum(triple.second)} دو‌تکرار" + if (digits >= 3) " · ${faNum(triple.third)} سه‌تکرار" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            if (!pattern.isValid()) ErrorText("نسبت‌ها نامعتبرند؛ مجموع سهمیه‌ها نباید بیشتر از خرید باشد")
        }
        // Saving needs a valid pattern and no save in progress for this length, and busy also puts
        // the button in its loading look. A disabled pattern can still be saved, only under a
        // different label.
        AppButton(if (pattern.enabled) "ذخیرهٔ الگوی ${faNum(digits)} رقمی" else "ذخیره به‌صورت غیرفعال", remember(digits, scope, pattern) { { onPatternSelected(digits, scope, saveState, pattern) } }, enabled = pattern.isValid() && !busy, loading = busy)
    }
}

@Composable
internal fun PatternHint(
    pattern: CodePattern,
    singles: IntRange,
    pairs: IntRange,
    triplesDigits: Int,
    triples: IntRange,
) {
    // The enabled text describes a sample purchase of ten codes using the ranges the caller
    // computed; the triple part is added only when triplesDigits is at least three.
    val text = if (pattern.enabled) {
        "نمونه خرید ۱۰ کد: " +
            "${fmtBounds(singles)} بدون تکرار · ${fmtBounds(pairs)} دو\u200cتکرار" +
            if (triplesDigits >= 3) " · ${fmtBounds(triples)} ${tripleLabel(triplesDigits)}" else ""
    } else {
        "کدها بدون سهمیه\u0654 تکرار انتخاب می\u200cشوند"
    }
    Text(text, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp))
}

/**
 * Thin accessors over the MutableState holders; the setters and onPatternSelected below read and
 * write through them.
 */
private fun readPatternMap(state: MutableState<Map<Int, CodePattern>?>): Map<Int, CodePattern>? = state.value

private fun writePatternMap(state: MutableState<Map<Int, CodePattern>?>, value: Map<Int, CodePattern>) { state.value = value }

private fun readSelectedCodes(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun writeSelectedCodes(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }

/**
 * Wraps saveCodePattern as a block for CoroutineScope.launch, so onPatternSelected can start the
 * save without being a suspend function.
 */
private fun patternSettingsCoroutine(digits: Int, pattern: CodePattern, state: MutableState<Set<Int>>): suspend CoroutineScope.() -> Unit =
    { saveCodePattern(digits, pattern, state) }

internal fun setPatternEnabled(
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>?>,
    value: Boolean,
) {
    // orEmpty lets a write work before any map has loaded. Map plus a pair returns a new map with
    // this digit's entry replaced, so the state receives a new value and recomposes readers.
    writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(enabled = value)))
}

internal fun setPatternPairEvery(
    busy: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>?>,
    value: Int,
) {
    // While busy is true this setter leaves the map unchanged.
    if (!busy) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(pairEvery = value)))
    }
}

internal fun setPatternPairMin(
    busy: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>?>,
    value: Int,
) {
    if (!busy) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(pairMin = value)))
    }
}

internal fun setPatternPairMax(
    busy: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>?>,
    value: Int,
) {
    if (!busy) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(pairMax = value)))
    }
}

internal fun setPatternTripleEvery(
    busy: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>?>,
    value: Int,
) {
    if (!busy) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(tripleEvery = value)))
    }
}

internal fun setPatternTripleMin(
    busy: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>?>,
    value: Int,
) {
    if (!busy) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(tripleMin = value)))
    }
}

internal fun setPatternTripleMax(
    busy: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>?>,
    value: Int,
) {
    if (!busy) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(tripleMax = value)))
    }
}

internal fun onPatternSelected(
    digits: Int,
    scope: CoroutineScope,
    state: MutableState<Set<Int>>,
    pattern: CodePattern,
) {
    // The length is added to the set before the save starts, so the card turns busy on the next
    // composition and edits and saves for that length are disabled. It stays busy until the set is
    // written again without it.
    writeSelectedCodes(state, readSelectedCodes(state) + digits)
    // The scope comes from rememberCoroutineScope in CodePatternSettings, so the save is cancelled
    // if that screen leaves composition.
    scope.launch(block = patternSettingsCoroutine(digits, pattern, state))
}

@Composable
fun PurchaseComposition(
    pattern: CodePattern,
    quantity: Int,
    digits: Int,
    value: CodeMixRequest?,
    onChange: (CodeMixRequest?) -> Unit,
) {
    // Remembered before the early return, so its slot and the expanded flag are kept while digits
    // is below two.
    val showDetails = remember { mutableStateOf(false) }
    if (digits < 2) return
    // A custom mix from the caller replaces the pattern's computed request.
    val req = value ?: pattern.request(quantity, digits)
    // Bounds are computed only when no custom mix is set. For example, quantity 20 with pair
    // bounds 3..5 and triple bounds 0..2 gives the distinct range 13..17 below, because the upper
    // ends set its lower bound.
    val aprox = if (value == null) pattern.requestBounds(quantity, digits) else null
    // Kept as a Long and allowed to go negative. For example, quantity 5 with 4 pairs and 2
    // triples gives -1, which disables the plus steppers and shows the error in
    // PurchaseCompositionContent.
    val singles = quantity.toLong() - req.pairCount - req.tripleCount
    // A custom mix counts as a constraint even when the period pattern is disabled.
    val constrained = pattern.enabled || value != null
    // What remains of the quantity after both bound ranges, never below zero
    val singleBounds = aprox?.let { (first, second) ->
        IntRange(
            (quantity - first.last - second.last).coerceAtLeast(0),
            (quantity - first.first - second.first).coerceAtLeast(0),
        )
    }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
    ) {
        PurchaseCompositionContent(constrained, aprox, singleBounds, digits, singles, req, onChange, value, showDetails)
    }
}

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
    // Delegates to the state created in PurchaseComposition, so the open or closed editor survives
    // recomposition of this content.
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
        // There are three cases: no constraint, bounds from the pattern when no custom mix is set,
        // or the exact counts of the mix. In the last case a negative distinct count is shown as
        // zero.
        val summary = if (!constrained) {
            "بدون محدودیت ترکیب"
        } else if (repeatBounds != null && distinctBounds != null) {
            fmtBounds(distinctBounds) + " بدون تکرار · " +
                fmtBounds(repeatBounds.first) + " دو\u200cتکرار" +
                (if (digits >= 3) " · " + fmtBounds(repeatBounds.second) + " سه\u200cتکرار" else "")
        } else {
            faNum(distinctCount.coerceAtLeast(0L)) + " بدون تکرار · " +
                faNum(mix.pairCount) + " دو\u200cتکرار" +
                (if (digits >= 3) " · " + faNum(mix.tripleCount) + " سه\u200cتکرار" else "")
        }
        Text(summary, style = MaterialTheme.typography.labelSmall)
        if (expanded) {
            // Plus is allowed only while at least one distinct slot remains. Any change copies the
            // displayed mix, so the first edit of a pattern-derived mix turns it into a custom
            // one.
            CompositionStepper("دو رقم یکسان", mix.pairCount, distinctCount > 0L) {
                onMixChange(mix.copy(pairCount = it))
            }
            if (digits >= 3) {
                CompositionStepper(tripleLabel(digits), mix.tripleCount, distinctCount > 0L) {
                    onMixChange(mix.copy(tripleCount = it))
                }
            }
            // Shown only when unconstrained. It sends the displayed mix unchanged as the custom
            // mix, after which value is non-null and the card counts as constrained.
            if (!constrained) {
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
        // The error appears whether or not the editor is expanded.
        if (distinctCount < 0L) {
            ErrorText("مجموع سهمیه\u200cها بیشتر از تعداد خرید است؛ ترکیب یا تعداد را اصلاح کنید")
        }
    }
}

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
        // Minus stops at zero, and plus follows canIncrease. The text field is not bound by
        // canIncrease, so a typed count can exceed the quantity and show up as the
        // negative-distinct error instead.
        TextButton(onClick = { onChange(value - 1) }, enabled = value > 0) { Text("−") }
        // Parsing matches PatternRatio: non-digits are dropped, an empty field sends 0, and an Int
        // overflow sends nothing.
        AppTextField(
            value = if (value == 0) "" else value.toString(), onValueChange = { raw ->
                val digits = raw.toEnDigits().filter { it.isDigit() }
                if (digits.isEmpty()) onChange(0) else digits.toIntOrNull()?.let(onChange)
            }, label = "تعداد", modifier = Modifier.width(80.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        TextButton(onClick = { onChange(value + 1) }, enabled = canIncrease) { Text("+") }
    }
}

/**
 * گزارش ترکیب کد؛ داده مستقیم از
 * [ir.sellalor.android.data.model.CodeMixReport]. اگر گزارش null باشد چیزی نمایش داده نمی‌شود.
 */
@Composable
fun CompositionReport(report: CodeMixReport?, digits: Int) {
    if (report == null) return
    Surface(shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .35f)) { CompositionReportContent(report, digits) }
}

/**
 * Composition reporting: shows what was requested and what was actually selected
 * for each repeat class.
 */
@Composable
fun CompositionReportContent(report: CodeMixReport, maxRepeatLen: Int) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val risk = report.warning ?: "ترکیب درخواستی تأمین شد"
        // Colour follows isExact, not whether a warning exists.
        val riskColor = if (report.isExact) MaterialTheme.colorScheme.onSurface
            else Color(0xFFB45309)
        Text(risk, style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold, color = riskColor)

        // Each row is label, requested count and selected count; the triple row is added only when
        // maxRepeatLen is at least three.
        for ((label, asked, got) in listOf(
            Triple("بدون تکرار", report.requestedUnique, report.actualUnique),
            Triple("دو رقم یکسان", report.requestedPair, report.actualPair),
        ) + if (maxRepeatLen >= 3) listOf(
            Triple(tripleLabel(maxRepeatLen), report.requestedTriple, report.actualTriple)
        ) else emptyList<Triple<String, Int, Int>>()) {
            val exactCount = got == asked
            Row(verticalAlignment = Alignment.CenterVertically) {
                val askedS = faNum(asked); val gotS = faNum(got)
                // For example, asking for 5 and getting 3 shows a shortage of 2 with a cross.
                // Asking for 3 and getting 5 shows 2 more, also with a cross, because any mismatch
                // counts as inexact.
                val deficit = when {
                    got < asked -> " · کمبود ${faNum(asked - got)}"
                    got > asked -> " · ${faNum(got - asked)} بیشتر"
                    else -> ""
                }
                Text("$label: درخواست $askedS · انتخاب $gotS$deficit",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.weight(1f))
                Text(if (exactCount) "✓" else "×",
                    color = if (exactCount) Color(0xFF16A34A) else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Plain getters and setters over MutableState; defaultText, readInt and writeInt are the ones
 * RafflePatternFieldBody calls.
 */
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
    rafflePattern: CodePattern?,
    expanded: MutableState<Boolean>,
    defaultPatternText: MutableState<String?>,
    reloadCount: MutableState<Int>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The header names the business default when the raffle has no pattern of its own, and
            // the period-specific pattern otherwise.
            Text(
                "ترکیب کدها · ${if (rafflePattern == null) "پیش\u200cفرض کسب\u200cوکار" else "ویژه\u0654 این دوره"}",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { expanded.value = !expanded.value }) {
                Text(if (expanded.value) "بستن" else "تغییر الگو")
            }
        }
        // The one-line summary shows whether or not the editor is open. A ratio of zero is printed
        // as "zero" rather than "every 0 codes".
        val body = pattern
        if (body != null) {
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
                // Edits go straight to onChange. Once the parent stores the result, value is
                // non-null and later reloads in RafflePatternField return early.
                CodePatternEditor(pattern, digits, onChange)
            } else {
                // This state holds only a failure message. While it is null the loading text
                // shows, including after a successful load that had no template for this digit
                // count.
                Text(
                    defaultText(defaultPatternText)
                        ?: "در حال دریافت الگوی پیش\u200cفرض…",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Bumping reloadCount reruns RafflePatternField's load of the default patterns.
                TextButton(
                    onClick = {
                        writeInt(reloadCount, readInt(reloadCount) + 1)
                    },
                ) { Text("بارگذاری پیش\u200cفرض") }
            }

            // The stock check runs only for an enabled pattern and a non-empty range; start 1 and
            // end 1000 give codesInPeriod 1000.
            if (pattern != null && pattern.enabled && toN >= fromN) {
                val codesInPeriod = toN - fromN + 1
                // Counts above this size are approximate
                val capped = if (codesInPeriod > 200_000) "~" else ""
                // Recomputed only when the range or length changes. Its second and third values
                // serve as the available pair and triple counts for the warnings.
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
                        // A ratio of zero means no quota, so that class gets no warning.
                        if (every <= 0) continue
                        if (maxCap == 0) {
                            add(
                                "در بازه\u0654 این دوره کد $label وجود ندارد؛ سهمیه\u0654 آن قابل تأمین نیست",
                            )
                        } else {
                            // need is how many sold codes the stock covers at one code per every
                            // purchases, multiplied as Long so wide ranges cannot overflow Int.
                            // For example, 1000 codes, pairEvery 5 and 150 pair codes give need
                            // 750, which is below 1000, so a warning is added.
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

// Label of the raffle pattern field's toggle button.
@Composable
private fun RafflePatternButtonText(expanded: MutableState<Boolean>) {
    Text(if (expanded.value) "بستن" else "تغییر")
}

private fun incrementRefreshCount(state: MutableState<Int>) {
    state.value = state.value + 1
}

@Composable
fun CodePatternSettings() {
    // This state is also passed to each card's setters, so every card edits its own entry in this
    // map and reads it back on the next composition.
    val templates = remember { mutableStateOf<Map<Int, CodePattern>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf(emptySet<Int>()) }
    // Bumping this value reloads the patterns from the server.
    val refreshCount = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Runs on entry and after each refresh. The map is replaced even on failure, and the error is
    // cleared on success.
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
        // Until a map arrives, only the error or loading text and a refresh button are shown, and
        // return@Column ends the column there.
        if (templates.value == null) {
            Text(error.value ?: "در حال دریافت…", style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { incrementRefreshCount(refreshCount) }) {
                Text("بروزرسانی")
            }
            return@Column
        }
        // Lengths without a template in the map are skipped; each remaining length gets one card.
        listOf(2, 3, 4).forEach { digits ->
            val pattern = templates.value?.get(digits)?.forDigits(digits) ?: return@forEach
            // With pairRange 2..4 and tripleRange 1..3, the single range below is 3..7, because
            // the upper ends set its lower bound.
            val (pairRange, tripleRange) = pattern.requestBounds(10, digits)
            // What is left of the ten slots after the requested ranges, never below zero.
            val singleRange = (10 - pairRange.last - tripleRange.last).coerceAtLeast(0)..(10 - pairRange.first - tripleRange.first).coerceAtLeast(0)
            // Covers the full code space for the length, 0 to 10^digits − 1, for example 0..999
            // for three digits. It is remembered per length.
            val sample = remember(digits) { countMix(0, 10.0.pow(digits).toInt() - 1, digits) }
            // This is the card's busy flag: onPatternSelected adds the length before the save
            // starts.
            val isSelected = digits in selected.value
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (pattern.enabled) MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        ) {
            PatternSettingsItem(digits, pattern, isSelected, scope, templates, sample, singleRange, pairRange, tripleRange, selected)
        }
        }
    }
}
