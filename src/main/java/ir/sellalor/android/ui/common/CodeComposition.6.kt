package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.sellalor.android.data.model.CodeMixRequest
import ir.sellalor.android.data.model.CodePattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun patternHint(
    pattern: CodePattern,
    singles: IntRange,
    pairs: IntRange,
    triplesDigits: Int,
    triples: IntRange,
) {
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

internal fun setPatternEnabled(
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>>,
    value: Boolean,
) {
    // Other digit lengths keep their entries; only the one for digits is replaced, and a null map
    // starts out empty.
    writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(enabled = value)))
}

internal fun setPatternValue2(
    pairPattern: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>>,
    value: Int,
) {
    // While pairPattern is true this setter leaves the map unchanged.
    if (!pairPattern) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(pairStart = value)))
    }
}

internal fun setPatternValue3(
    pairPattern: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>>,
    value: Int,
) {
    if (!pairPattern) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(quadRepeat = value)))
    }
}

internal fun setPatternValue4(
    pairPattern: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>>,
    value: Int,
) {
    if (!pairPattern) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(tripleRepeat = value)))
    }
}

internal fun setPatternValue5(
    pairPattern: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>>,
    value: Int,
) {
    if (!pairPattern) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(tripleStart = value)))
    }
}

internal fun setPatternValue6(
    pairPattern: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>>,
    value: Int,
) {
    if (!pairPattern) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(quadPairRepeat = value)))
    }
}

internal fun setPatternValue7(
    pairPattern: Boolean,
    digits: Int,
    pattern: CodePattern,
    state: MutableState<Map<Int, CodePattern>>,
    value: Int,
) {
    if (!pairPattern) {
        writePatternMap(state, readPatternMap(state).orEmpty() + (digits to pattern.copy(quadStart = value)))
    }
}

internal fun onPatternSelected(
    digits: Int,
    scope: CoroutineScope,
    state: MutableState<Set<Int>>,
    pattern: CodePattern,
) {
    // The code length is marked selected before the coroutine starts; adding it again leaves the
    // set unchanged.
    writeSelectedCodes(state, readSelectedCodes(state) + digits)
    scope.launch(block = patternSettingsCoroutine(digits, pattern, state))
}

@Composable
fun PurchaseComposition(
    pattern: CodePattern,
    quantity: Int,
    digits: Int,
    value: CodeMixRequest?,
    onChange: (CodeMixRequest) -> Unit,
) {
    val showDetails = remember { mutableStateOf(false) }
    // remember runs before this early return so every composition records the same state slot,
    // whatever the digits value.
    if (digits < 2) return
    val req = value ?: pattern.request(quantity, digits)
    // Ranges exist only for the pattern's own default request; once the caller passes an explicit
    // value, the counts in req are exact and aprox stays null.
    val aprox = if (value == null) pattern.requestBounds(quantity, digits) else null
    // Singles are what the quantity leaves after pairs and triples, e.g. 10 codes with 3 pairs and
    // 2 triples leave 5.
    val singles = quantity.toLong() - req.pairCount - req.tripleCount
    // Customised when the pattern is on or the caller has already supplied its own request.
    val user = pattern.enabled || value != null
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
        purchaseDetails(user, aprox, singleBounds, digits, singles, req, onChange, value, showDetails)
    }
}
