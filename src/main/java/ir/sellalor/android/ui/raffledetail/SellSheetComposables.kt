/*
 * Supplies the sell sheet's fixed Persian labels and small tinted icons as parameterless
 * composables, so every call site gets the same wording, size and color. None of them hold state,
 * and the icons take their tint from the current MaterialTheme.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Button and dialog contents used by the sell sheet.

@Composable
internal fun RowScope.CloseLabelError() = Text("بستن", color = MaterialTheme.colorScheme.error)

@Composable
internal fun RowScope.ContinueSellLabel() = Text("ادامه\u200cی فروش")

@Composable
internal fun CloseQuestionLabel() = Text("بستن پنجره؟")

/**
 * The Close glyph is reused by the next icons too. Only size, tint and the contentDescription read
 * by screen readers tell them apart.
 */
@Composable
internal fun ClearIcon() = Icon(
    imageVector = Icons.Default.Close,
    contentDescription = "پاک\u200cکردن",
    modifier = Modifier.size(18.dp),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
)

@Composable
internal fun PasteNumberIcon() = Icon(
    imageVector = Icons.Default.ContentPaste,
    contentDescription = "الصاق شماره",
    modifier = Modifier.size(18.dp),
    tint = MaterialTheme.colorScheme.primary,
)

@Composable
internal fun CloseSuggestionsIcon() = Icon(
    imageVector = Icons.Default.Close,
    contentDescription = "بستن پیشنهادها",
    modifier = Modifier.size(16.dp),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
)

@Composable
internal fun DeleteIcon() = Icon(
    imageVector = Icons.Default.Close,
    contentDescription = "حذف",
    modifier = Modifier.size(12.dp),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
)
