/*
 * Shows the transaction settings screen section, built from the state that TxSmsCardsViewModel
 * exposes. Switches and delete confirmations hand their changes to the view model. The add forms
 * keep their text locally until they are submitted. Removing a card's alias is the one exception:
 * it calls TransactionApi directly and then asks the view model to reload. Dialog and form
 * visibility are held in remembered flags, and these outlive the loading branch because they are
 * created before it returns.
 */
package ir.sellalor.android.ui.org

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.ltr
import ir.sellalor.android.data.model.OrgCard
import ir.sellalor.android.data.model.TxNumber
import ir.sellalor.android.data.transaction.TransactionApi
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.launch

/**
 * Listening needs both permissions. The toggle treats the phone as permitted only when every entry
 * here is granted.
 */
private val SMS_PERMISSIONS = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)

/**
 * The transactions' settings: auto-approve, listening to the bank's SMS on this phone, the SMS
 * sender numbers and the business's bank cards with the sender numbers learned for them.
 */
@Composable
fun TxSmsCardsSection(viewModel: TxSmsCardsViewModel = viewModel()) {
    // The state stops being collected while the lifecycle is below STARTED, so the UI only follows
    // updates while it is visible.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The result map has one entry per requested permission. Listening is requested as on, and the
    // grant flag is true only if every entry came back granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        viewModel.setListening(true, granted.values.all { it })
    }
    // The two form flags and the two pending-delete values drive what is shown below. A non-null
    // pending delete opens its confirmation dialog.
    var addingNumber by remember { mutableStateOf(false) }
    var addingCard by remember { mutableStateOf(false) }
    var deleteNumber by remember { mutableStateOf<TxNumber?>(null) }
    var deleteCard by remember { mutableStateOf<OrgCard?>(null) }

    // Returning here renders no lists, forms or dialogs while loading. The flags above persist, so
    // a pending dialog reappears once loading ends.
    if (ui.loading) {
        LoadingBox()
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null settings object shows the switch as off.
        SwitchLine("تأیید خودکار تراکنش‌ها", ui.settings?.autoApprove == true) { viewModel.setAutoApprove(it) }
        SwitchLine("بررسی خودکار پیامک‌های بانک در این گوشی", ui.smsListening) { on ->
            val granted = SMS_PERMISSIONS.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            // Turning the switch on without both permissions starts the system prompt, and the
            // launcher callback then reports the result. Turning it off, or turning it on with
            // permissions already held, goes straight to the view model with the current grant
            // state.
            if (on && !granted) permissionLauncher.launch(SMS_PERMISSIONS) else viewModel.setListening(on, granted)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("شماره‌های فرستنده‌ی پیامک", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = { addingNumber = true }, content = ComposableSingletonsTxSmsCardsSection.addNumberButtonContent)
        }
        // When settings are null this yields an empty list, so no number rows are drawn.
        ui.settings?.numbers.orEmpty().forEach { n ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(ltr(fa(n.number)), style = MaterialTheme.typography.bodyMedium)
                Text(n.label.orEmpty(), Modifier.weight(1f).padding(horizontal = 8.dp), style = MaterialTheme.typography.bodySmall)
                IconButton(onClick = { deleteNumber = n }, content = ComposableSingletonsTxSmsCardsSection.deleteNumberIcon)
            }
        }
        // The fields are remembered inside this branch, so closing the form discards them and
        // reopening starts with empty text.
        if (addingNumber) {
            var number by remember { mutableStateOf("") }
            var label by remember { mutableStateOf("") }
            AppTextField(number, { number = it }, "شماره‌ی فرستنده", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), ltr = true)
            AppTextField(label, { label = it }, "برچسب (اختیاری)")
            // Only the number must be non-blank. A blank label is still passed through.
            FormButtons(number.isNotBlank(), onCancel = { addingNumber = false }) {
                // The form closes only when the view model invokes this callback. If it never
                // does, the form stays open with its text.
                viewModel.addNumber(number, label) { addingNumber = false }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("کارت‌های بانکی", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = { addingCard = true }, content = ComposableSingletonsTxSmsCardsSection.addCardButtonContent)
        }
        ui.cards.forEach { card ->
            CardRow(card, onToggle = { viewModel.toggleCard(card) }, onDelete = { deleteCard = card }) { alias ->
                scope.launch {
                    // This call bypasses the view model. On success the whole state is reloaded so
                    // the card's chips update. On failure the server message is shown and nothing
                    // changes locally. The coroutine is tied to this composition's scope.
                    val r = TransactionApi.cardRemoveAlias(card.id, alias)
                    if (r.isSuccess) viewModel.load() else Toasts.error(r.message)
                }
            }
        }
        // The same as the number form: three remembered fields, reset each time the form opens,
        // and only the card number is required.
        if (addingCard) {
            var cardNumber by remember { mutableStateOf("") }
            var holder by remember { mutableStateOf("") }
            var label by remember { mutableStateOf("") }
            AppTextField(cardNumber, { cardNumber = it }, "شماره کارت", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), ltr = true)
            AppTextField(holder, { holder = it }, "نام صاحب کارت (اختیاری)")
            AppTextField(label, { label = it }, "برچسب (اختیاری)")
            FormButtons(cardNumber.isNotBlank(), onCancel = { addingCard = false }) {
                viewModel.addCard(cardNumber, holder, label) { addingCard = false }
            }
        }
    }

    // Confirming clears the pending value before calling delete, so the dialog closes whatever the
    // deletion's outcome. Dismissing only clears it.
    deleteNumber?.let { n ->
        AlertDialog(
            onDismissRequest = { deleteNumber = null },
            title = ComposableSingletonsTxSmsCardsSection.deleteNumberTitle,
            text = { Text(ltr(fa(n.number))) },
            confirmButton = {
                TextButton(onClick = { deleteNumber = null; viewModel.deleteNumber(n.id) }, content = ComposableSingletonsTxSmsCardsSection.deleteNumberConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { deleteNumber = null }, content = ComposableSingletonsTxSmsCardsSection.deleteNumberDismissLabel) },
        )
    }
    // This mirrors the number dialog, with the card's title shown as the message.
    deleteCard?.let { c ->
        AlertDialog(
            onDismissRequest = { deleteCard = null },
            title = ComposableSingletonsTxSmsCardsSection.deleteCardTitle,
            text = { Text(c.title) },
            confirmButton = {
                TextButton(onClick = { deleteCard = null; viewModel.deleteCard(c.id) }, content = ComposableSingletonsTxSmsCardsSection.deleteCardConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { deleteCard = null }, content = ComposableSingletonsTxSmsCardsSection.deleteCardDismissLabel) },
        )
    }
}

/**
 * Gives the submit and cancel buttons equal width. Cancel stays enabled even when submit is
 * disabled.
 */
@Composable
private fun FormButtons(canAdd: Boolean, onCancel: () -> Unit, onAdd: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton("ثبت", onAdd, Modifier.weight(1f), enabled = canAdd)
        AppButton("انصراف", onCancel, Modifier.weight(1f), outlined = true)
    }
}

/**
 * Draws one card with its title, number, optional holder, active switch and delete button. Below
 * these it shows one removable chip per learned alias.
 */
@Composable
private fun CardRow(card: OrgCard, onToggle: () -> Unit, onDelete: () -> Unit, onRemoveAlias: (String) -> Unit) {
    // The tint is the surface-variant colour at 40% opacity.
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(card.title, style = MaterialTheme.typography.bodyMedium)
                    // The holder is appended after a separator only when present. For example,
                    // with holder null only the formatted card number is shown.
                    Text(
                        ltr(fa(card.cardNumber)) + (card.holder?.let { " · $it" } ?: ""),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch's new value is ignored. onToggle receives the whole card and decides
                // the change from it.
                Switch(card.isActive, { onToggle() }, Modifier.semantics { contentDescription = "فعال بودن کارت" })
                IconButton(onClick = onDelete, content = ComposableSingletonsTxSmsCardsSection.deleteCardIcon)
            }
            // The sender numbers learned for this card; removing one stops matching its SMS to it.
            if (card.aliases.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping anywhere on a chip removes that alias at once, with no confirmation.
                    // The close icon only carries the accessibility label.
                    card.aliases.forEach { alias ->
                        InputChip(
                            selected = false,
                            onClick = { onRemoveAlias(alias) },
                            label = { Text(ltr(fa(alias))) },
                            trailingIcon = { Icon(Icons.Filled.Close, "حذف $alias") },
                        )
                    }
                }
            }
        }
    }
}
