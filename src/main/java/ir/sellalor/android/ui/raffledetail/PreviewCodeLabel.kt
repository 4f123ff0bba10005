/*
 * Renders one code number as a small centred label, formatted by faCode with the raffle's code
 * digit count.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ir.sellalor.android.core.util.faCode

@Composable
internal fun PreviewCodeLabel(n: Int, vm: SellViewModel) {
    // Full width with centred alignment keeps the text in the middle of its grid cell.
    Text(faCode(n, vm.raffle.codeDigits), modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 5.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
}
