/*
 * Shows a raffle's purchases with a search bar, plus the edit, receipt and cancel overlays that
 * act on them. PurchasesPanel reads one state object from a PurchasesViewModel, sends every user
 * action back to that view model, and redraws from the state it emits. Each overlay is shown only
 * while its own state field (editing, receipt, cancelling, pendingCoinCancel) is non-null.
 * PurchaseRow draws one purchase card and reports edit, cancel and receipt taps through callbacks.
 * toSellResult copies a Purchase into the SellResult shape, filling empty strings for missing
 * text.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.core.util.faDateTime
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.maskMobile
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.Purchase
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.ErrorText
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.SegmentedTabs

/**
 * The buyer name prefers buyerDisplayName, then buyerName, then an empty string, so a purchase
 * with both null still yields a non-null name; a null buyerMobile also becomes an empty string.
 */
fun Purchase.toSellResult(raffleName: String) = SellResult(
    purchaseId = id,
    assignedCodes = codes,
    raffleName = raffleName,
    buyerName = buyerDisplayName ?: buyerName ?: "",
    buyerMobile = buyerMobile ?: "",
    description = description,
    soldAt = purchasedAt,
    receiptHeader = receiptHeader,
    receiptFooter = receiptFooter,
    receiptTemplate = receiptTemplate,
)

/**
 * The view model key joins the raffle id, the offline flag and both initial search values. For
 * example, raffle 7 online with no initial search gives "purchases-7-false-null-". Changing any of
 * these four values makes a fresh view model, while an unchanged key reuses the stored one.
 */
@Composable
fun PurchasesPanel(
    raffle: Raffle,
    showFullPhone: Boolean,
    isOwner: Boolean = false,
    currentUserId: Long,
    offlineSnapshot: Boolean = false,
    initialSearch: String = "",
    initialSearchBy: String? = null,
    viewModel: PurchasesViewModel = viewModel(
        key = "purchases-${raffle.id}-$offlineSnapshot-$initialSearchBy-$initialSearch",
        factory = viewModelFactory {
            // This runs only when no view model is stored under the key, so later changes to the
            // initial search arguments take effect only through a new key.
            initializer {
                PurchasesViewModel(
                    raffle.id,
                    RaffleApi,
                    offlineSnapshot,
                    initialSearch,
                    initialSearchBy,
                )
            }
        }
    ),
) {
    // The state is collected only while the lifecycle is active, and every branch below reads from
    // this one snapshot.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // The effect runs on first composition and again whenever offlineSnapshot flips, so the list
    // is reloaded each time the data source changes.
    LaunchedEffect(offlineSnapshot) {
        viewModel.refresh()
    }

    Column {
        // Each pair is an internal mode key and its tab label; the selected tab is whatever
        // ui.searchBy holds.
        SegmentedTabs(
            listOf("code" to "کد", "mobile" to "موبایل", "name" to "نام", "id" to "فاکتور"),
            ui.searchBy,
            { viewModel.setSearchBy(it) }
        )
        Spacer(Modifier.height(8.dp))

        // Changing the mode does not rewrite text already typed; the digit filter below applies
        // only to the next edit.
        OutlinedTextField(
            ui.search,
            {
                // In every mode except name, input goes through toEnDigits and then keeps only
                // characters for which isDigit is true, so "12ab" is stored as "12". Name search
                // keeps the text as typed.
                viewModel.setSearch(
                    if (ui.searchBy == "name") it else toEnDigits(it).filter(Char::isDigit)
                )
            },
            Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    when (ui.searchBy) {
                        "mobile" -> "شماره موبایل خریدار..."
                        "id" -> "شماره فاکتور..."
                        "name" -> "نام یا نیت خریدار..."
                        else -> "شماره کد قرعه‌کشی..."
                    }
                )
            },
            leadingIcon = ComposableSingletonsPurchasesPanel.SearchIcon,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (ui.searchBy == "name") KeyboardType.Text else KeyboardType.Number
            ),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.height(10.dp))

        // Loading takes priority over any list already held. When not loading and the list is
        // empty, the message depends on the search text: a blank search reports that no purchase
        // exists yet, and any other search reports no match.
        when {
            ui.loading -> LoadingBox()
            ui.list.isNotEmpty() -> {
                // The returned function is called once per index inside the lazy scope, receiving
                // the item scope and the position in ui.list.
                val rows = PurchaseItemContent(ui.list, showFullPhone, raffle, offlineSnapshot, isOwner, currentUserId, viewModel)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by purchase id, so ids must be unique within the list; a
                    // repeated key makes LazyColumn throw.
                    items(ui.list.size, key = { ui.list[it].id }) { rows(this, it) }
                    // This trailing item comes after every purchase row, so it always sits at the
                    // end of the list.
                    item(content = ComposableSingletonsPurchasesPanel.SpacerItem)
                }
            }
            else -> EmptyState(
                Icons.Default.Person,
                if (ui.search.isBlank()) "هنوز خریدی ثبت نشده" else "موردی یافت نشد"
            )
        }
    }

    // The edit sheet's fields all read the view model's edit state rather than the purchase
    // object, so whatever the view model holds is what the sheet shows.
    ui.editing?.let {
        // Remembering the callback per view model keeps one instance across recompositions; the
        // sheet's dismiss action and the cancel button share it.
        val closeEdit = remember(viewModel) { CloseEditRef(viewModel) }
        AppModalSheet("ویرایش مخاطب", closeEdit) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppTextField(
                    ui.editMobile,
                    {
                        // Mobile input keeps digits only and is capped at 11 characters after
                        // filtering, so pasted separators do not count toward the limit.
                        viewModel.setEditMobile(
                            toEnDigits(it).filter(Char::isDigit).take(11)
                        )
                    },
                    "موبایل خریدار",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    ltr = true,
                )
                // Name and display name are edited separately, matching the display-name-first
                // fallback used by the row and by toSellResult.
                AppTextField(ui.editName, remember(viewModel) { SetEditNameRef(viewModel) }, "نام خریدار")
                AppTextField(ui.editDisplayName, remember(viewModel) { SetEditDisplayNameRef(viewModel) }, "نام/نیت نمایشی")
                AppTextField(
                    ui.editDesc,
                    remember(viewModel) { SetEditDescRef(viewModel) },
                    "توضیحات",
                    singleLine = false,
                    minLines = 2,
                )
                ErrorText(ui.editError)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    AppButton("انصراف", closeEdit, Modifier.weight(1f), outlined = true)
                    AppButton("ذخیره", remember(viewModel) { SaveEditRef(viewModel) }, Modifier.weight(1f))
                }
            }
        }
    }

    // Closing the receipt clears the receipt state, which removes the sheet on the next
    // recomposition.
    ui.receipt?.let { receipt ->
        ReceiptSheet(receipt, raffle.codeDigits, { viewModel.setReceipt(null) })
    }

    // The dialog text uses purchase.quantity as the number of codes that will be released.
    ui.cancelling?.let { purchase ->
        val dismiss = remember(viewModel) { DismissCancelRef(viewModel) }
        // Confirming calls cancelPurchase with no argument, while the coin dialog below confirms
        // with true. Nothing in this panel stops both dialogs, or the sheets above, from showing
        // at once if their states are set together.
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletonsPurchasesPanel.CancelInvoiceQuestion,
            text = {
                Text(
                    "فاکتور باطل و " + faNum(purchase.quantity) +
                        " کد آن آزاد می‌شود؛ این کار قابل بازگشت نیست."
                )
            },
            confirmButton = {
                TextButton({ viewModel.cancelPurchase() }, content = ComposableSingletonsPurchasesPanel.EcoButtonContent)
            },
            dismissButton = {
                TextButton(dismiss, content = ComposableSingletonsPurchasesPanel.CancelText)
            }
        )
    }

    // The message comes from pendingCoinCancelMsg, and a null message shows empty text instead of
    // failing.
    ui.pendingCoinCancel?.let {
        val dismiss = remember(viewModel) { DismissCoinCancelRef(viewModel) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletonsPurchasesPanel.ConfirmationQuestion,
            text = { Text(ui.pendingCoinCancelMsg.orEmpty()) },
            confirmButton = {
                TextButton({ viewModel.cancelPurchase(true) }, content = ComposableSingletonsPurchasesPanel.CoinChargeConfirmText)
            },
            dismissButton = {
                TextButton(dismiss, content = ComposableSingletonsPurchasesPanel.CancelTextButton)
            }
        )
    }
}

/**
 * canManage gates only the edit and cancel buttons; the receipt button is always shown. Display
 * text comes straight from p, and the callbacks are the only way the row reports actions.
 */
@Composable
internal fun PurchaseRow(
    p: Purchase,
    showFullPhone: Boolean,
    codeDigits: Int,
    canManage: Boolean,
    onEdit: () -> Unit,
    onCancel: () -> Unit,
    onReceipt: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    val colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surface
    )
    val elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    Card(
        shape = shape,
        colors = colors,
        elevation = elevation,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // When both names are missing, a dash is shown rather than an empty line.
                    Text(
                        p.buyerDisplayName ?: p.buyerName ?: "—",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // maskMobile receives the raw value and the showFullPhone flag, so this row
                    // does no masking of its own.
                    Text(
                        maskMobile(p.buyerMobile, showFullPhone),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The operator line appears only when sellerName is non-null.
                    p.sellerName?.let {
                        Text(
                            "اپراتور: $it",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "${faNum(p.quantity)} کد",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        faDateTime(p.purchasedAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Row {
                        // When canManage is false the row holds a single icon button.
                        if (canManage) {
                            IconButton(onEdit, content = ComposableSingletonsPurchasesPanel.EditIcon)
                            IconButton(onCancel, content = ComposableSingletonsPurchasesPanel.DeleteIcon)
                        }
                        IconButton(onReceipt, content = ComposableSingletonsPurchasesPanel.ReceiptIcon)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Wrap اجباریه — به‌جای overflow ردیف بعدی بشه
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each code becomes its own chip formatted with codeDigits. The code count in the
                // header comes from p.quantity, not from the size of this list.
                p.codes.forEach {
                    Text(
                        faCode(it, codeDigits),
                        Modifier
                            .background(
                                MaterialTheme.colorScheme.primaryContainer
                                    .copy(alpha = 0.5f),
                                RoundedCornerShape(8.dp),
                            )
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // A non-null description always adds the spacer, even when the text is empty.
            p.description?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    it,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
