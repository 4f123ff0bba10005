/*
 * Builds the Compose sheets and the settings dialog of the transactions screen: importing pasted
 * bank SMS, entering a transaction by hand, assigning a card to a transaction, and switching
 * automatic SMS checking. Each one reads the active cards and flags from TransactionsUiState and
 * passes every change to TransactionsViewModel. The forms keep only local state in remember. The
 * import and manual sheets hold a card choice as two states, whether a card was picked and which
 * id, and send the id only when the first is true, otherwise null.
 */
package ir.sellalor.android.ui.transactions

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ir.sellalor.android.core.sms.TxDirection
import ir.sellalor.android.core.sms.detectTxDirection
import ir.sellalor.android.core.sms.faEpoch
import ir.sellalor.android.core.sms.parseAmountRial
import ir.sellalor.android.core.sms.parseSmsTimestamp
import ir.sellalor.android.core.sms.splitSmsDump
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.ImportItem
import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField

/** A toman field's text as rial; blank or no digits gives null. */
private fun tomanToRial(s: String): Long? = s.toEnDigits().filter { it.isDigit() }.toLongOrNull()?.times(10)

/** Pasted or shared bank SMS, split into blocks, checked one by one and imported. */
@Composable
internal fun ImportSmsSheet(initialText: String, ui: TransactionsUiState, viewModel: TransactionsViewModel, onClose: () -> Unit) {
    // Keyed on initialText, so a newly shared text replaces the field, while the user's edits
    // survive recomposition.
    var text by remember(initialText) { mutableStateOf(initialText) }
    // Withdrawals start unticked: only money received is a sale.
    var candidates by remember(text) {
        // Recomputed whenever text changes, so any tick the user set by hand is lost on the next
        // edit of the text.
        mutableStateOf(splitSmsDump(text).map {
            val dir = detectTxDirection(it)
            // included is true for Credit and Unknown and false only for Debit, so an SMS of
            // unclear direction is offered as ticked.
            ImportCandidate(it, parseAmountRial(it), dir, parseSmsTimestamp(it), dir != TxDirection.Debit)
        })
    }
    // Kept apart from cardSel so that a null selection is not read as a choice; the submit step
    // checks this flag first.
    val cardChosen = remember { mutableStateOf(false) }
    val cardSel = remember { mutableStateOf<Long?>(null) }
    // Only active cards are offered, both here and in the other sheets.
    val cards = ui.cards.filter { it.isActive }
    AppModalSheet(title = "درج پیامک‌های بانکی", onClose = onClose) {
        AppTextField(text, { text = it }, "متن پیامک‌ها", singleLine = false, minLines = 3)
        Spacer(Modifier.height(8.dp))
        candidates.forEachIndexed { i, c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Builds a new list instead of changing the item, so that assigning candidates
                // changes the state and redraws the rows; i is the row's index from
                // forEachIndexed.
                Checkbox(c.included, { on -> candidates = candidates.mapIndexed { j, x -> if (j == i) x.copy(included = on) else x } })
                Column(Modifier.weight(1f)) {
                    Text(c.body, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    Row {
                        val color = when (c.direction) {
                            TxDirection.Credit -> DepositColor
                            TxDirection.Debit -> MaterialTheme.colorScheme.error
                            TxDirection.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
                        }
                        // A block where parseAmountRial found nothing shows the no-amount label,
                        // and it is still imported with a null amount when ticked.
                        Text(c.amountRial?.let { "${it.faNum()} ریال" } ?: "بدون مبلغ", color = color,
                            style = MaterialTheme.typography.labelMedium)
                        c.receivedAt?.let {
                            Spacer(Modifier.width(8.dp))
                            Text(faEpoch(it), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        // With no active cards the chips are hidden, cardChosen stays false, and the import is
        // sent with a null card.
        if (cards.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("کارت", style = MaterialTheme.typography.labelSmall)
            val item = ImportSmsItem(cards, cardChosen, cardSel)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Chips are keyed by card id, so a chip keeps its identity when the list changes
                // order.
                items(cards.size, ImportSmsKeyAt({ it.id }, cards), ImportSmsContentTypeAt(ImportSmsDefaultContentType, cards)) { with(item) { Content(it) } }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Read again on each recomposition from the current ticks; with none ticked the button is
        // disabled.
        val picked = candidates.filter { it.included }
        AppButton(
            "درج ${picked.size.faNum()} پیامک", {
                // onClose is handed to the view model instead of being called here, so closing the
                // sheet is left to the view model.
                viewModel.importSms(picked.map { ImportItem(it.body, it.amountRial, it.receivedAt) },
                    if (cardChosen.value) cardSel.value else null, onClose)
            }, Modifier.fillMaxWidth(), enabled = picked.isNotEmpty(), loading = ui.importing,
        )
    }
}

/** A transaction typed in by hand. */
@Composable
internal fun ManualTxSheet(ui: TransactionsUiState, viewModel: TransactionsViewModel, onClose: () -> Unit) {
    // These states are not keyed, so the form starts empty each time the sheet enters composition.
    var sender by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val cardChosen = remember { mutableStateOf(false) }
    val cardId = remember { mutableStateOf<Long?>(null) }
    val cards = ui.cards.filter { it.isActive }
    AppModalSheet(title = "ثبت دستی تراکنش", onClose = onClose) {
        AppTextField(sender, { sender = it }, "شماره‌ی فرستنده", ltr = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        // The value is in toman. tomanToRial turns it into rial: "1,500" keeps the digits 1500 and
        // gives 15000 rial, and text with no digits gives null.
        AppTextField(amount, { amount = it }, "مبلغ (تومان)", ltr = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        AppTextField(note, { note = it }, "یادداشت", singleLine = false)
        if (cards.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            val item = ManualTxItem(cards, cardChosen, cardId)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(cards.size, ManualTxKeyAt({ it.id }, cards), ManualTxContentTypeAt(ManualTxDefaultContentType, cards)) { with(item) { Content(it) } }
            }
        }
        Spacer(Modifier.height(10.dp))
        AppButton("ثبت تراکنش", {
            // Sender and note are passed as typed, without trimming; the card goes as cardId only
            // when cardChosen is true.
            viewModel.createManual(sender, tomanToRial(amount), note, if (cardChosen.value) cardId.value else null, onClose)
        }, Modifier.fillMaxWidth())
    }
}

/** Sets the transaction's card; ticked sender numbers are learned as that card's. */
@Composable
internal fun CardAssignSheet(tx: OrgTransaction, ui: TransactionsUiState, viewModel: TransactionsViewModel) {
    // Keyed on the transaction id, so numbers ticked for one transaction do not carry over to
    // another.
    val learn = remember(tx.id) { mutableStateOf(setOf<String>()) }
    // At most one number: the sender, when it is not blank and not already an alias of any card.
    // The check covers inactive cards too, because ui.cards is not filtered here.
    val numbers = listOf(tx.senderNumber).filter { n -> n.isNotBlank() && ui.cards.none { n in it.aliases } }
    AppModalSheet(title = "کارت این تراکنش", onClose = viewModel::closeCardAssign) {
        if (numbers.isNotEmpty()) {
            Text("این شماره از این پس برای همان کارت باشد:", style = MaterialTheme.typography.labelSmall)
            val item = CardAssignItem(numbers, learn)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each number string is its own key.
                items(numbers.size, CardAssignKeyAt({ it as String }, numbers), CardAssignContentTypeAt(CardAssignDefaultContentType, numbers)) { with(item) { Content(it) } }
            }
            Spacer(Modifier.height(8.dp))
        }
        // The chip of the card the transaction already has is shown as selected.
        ui.cards.filter { it.isActive }.forEach { c ->
            CardChip(c.title, tx.cardId == c.id) {
                // Ordered so the card is set first, then each ticked number is learned as an alias
                // of the same card c, and only then is the sheet closed.
                viewModel.setCard(tx.id, c.id)
                learn.value.forEach { viewModel.learnAlias(c.id, it) }
                viewModel.closeCardAssign()
            }
        }
        // Clearing the card does not learn any ticked number.
        TextButton({ viewModel.setCard(tx.id, null); viewModel.closeCardAssign() }, content = noCardLabel)
    }
}

/** The SMS settings: the auto-check switch, which needs the SMS permissions. */
@Composable
internal fun TxSettingsDialog(ui: TransactionsUiState, viewModel: TransactionsViewModel) {
    val ctx = LocalContext.current
    // This callback runs only after the request below, which is made only when switching on, so it
    // always reports true for "on" and passes whether every requested permission was granted.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        viewModel.onListeningToggled(true, res.values.all { it })
    }
    // Auto-checking counts as permitted only when both SMS permissions are granted.
    val smsPerms = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
    AlertDialog(
        onDismissRequest = { viewModel.setSettingsOpen(false) },
        title = { Text("تنظیمات پیامک") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("بررسی خودکار پیامک بانکی", Modifier.weight(1f))
                    Switch(ui.listening, { on ->
                        val granted = smsPerms.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
                        // Switching on without both permissions starts the request, and the toggle
                        // then arrives through the launcher callback. Switching off, or on with
                        // the permissions already granted, calls the view model directly with the
                        // current grant state.
                        if (on && !granted) perm.launch(smsPerms) else viewModel.onListeningToggled(on, granted)
                    })
                }
                // A null settings object is treated like an empty list and shows the "no sender
                // number" text. Each number is shown by its label when it has one.
                val numbers = ui.settings?.numbers.orEmpty()
                Text(
                    if (numbers.isEmpty()) "شماره‌ی فرستنده‌ای تعریف نشده است"
                    else "شماره‌های فرستنده: " + numbers.joinToString("، ") { it.label ?: it.number },
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { TextButton({ viewModel.setSettingsOpen(false) }) { Text("بستن") } },
    )
}
