package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.data.model.CodeMixReport

/**
 * Composition reporting: shows what was requested and what was actually selected
 * for each repeat class.
 */
@Composable
fun CompositionReport(report: CodeMixReport, maxRepeatLen: Int) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val risk = report.warning ?: "ترکیب درخواستی تأمین شد"
        // Colour follows isExact(), not whether a warning exists.
        val riskColor = if (report.isExact()) MaterialTheme.colorScheme.onSurface
            else Color(0xFFB45309)
        Text(risk, style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold, color = riskColor)

        // The third row appears only when maxRepeatLen is at least 3, labelled by
        // tripleLabel(maxRepeatLen).
        for ((label, asked, got) in listOf(
            Triple("بدون تکرار", report.requestedUnique, report.actualUnique),
            Triple("دو رقم یکسان", report.requestedPair, report.actualPair),
        ) + if (maxRepeatLen >= 3) listOf(
            Triple(tripleLabel(maxRepeatLen), report.requestedTriple, report.actualTriple)
        ) else emptyList<Triple<String, Int, Int>>()) {
            // Only an exact match earns the check mark. An excess is marked like a shortfall.
            val exactCount = got == asked
            Row(verticalAlignment = Alignment.CenterVertically) {
                val askedS = faNum(asked); val gotS = faNum(got)
                // Shows the gap with its direction. Asked 5 and got 3 gives a shortfall of 2, and
                // got 7 gives 2 more. Equal counts add nothing.
                val deficit = when {
                    got < asked -> " · کمبود ${faNum(asked - got)}"
                    got > asked -> " · ${faNum(got - asked)} بیشتر"
                    else -> ""
                }
                // weight(1f) gives the text the remaining width, keeping the mark at the row end.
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
