package ir.sellalor.android.ui.transactions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.sellalor.android.Routes
import ir.sellalor.android.core.sms.SmsImportBus
import ir.sellalor.android.core.util.faDate
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.OrgCard
import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.data.model.TxDaySummary
import ir.sellalor.android.data.model.TxStatus
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.SegmentedTabs
import ir.sellalor.android.ui.raffledetail.ReceiptSheet
import kotlinx.coroutines.delay

/** Auto-refresh period of the open list. */
private const val AUTO_REFRESH_MS = 30_000L

/**
 * The Transactions tab: bank SMS of the organization by status and day, with their actions.
 * [onOpenRoute] opens a root route (selling codes for a transaction).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionsScreen(
    isOwner: Boolean,
    onOpenRoute: (String) -> Unit,
    viewModel: TransactionsViewModel = viewModel(),
) {
    val uiState = viewModel.ui.collectAsStateWithLifecycle()
    val ui = uiState.value
    val tabState = rememberSaveable { mutableStateOf(TxStatus.Pending.wire) }
    val tab = tabState.value
    val confirmActionState = remember { mutableStateOf<TxConfirm?>(null) }
    val editAmountTxState = remember { mutableStateOf<OrgTransaction?>(null) }
    var manualOpen by remember { mutableStateOf(false) }
    var importText by remember { mutableStateOf<String?>(null) }
    var backfillOpen by remember { mutableStateOf(false) }
    var approveAllOpen by remember { mutableStateOf(false) }
    var archiveStatus by remember { mutableStateOf<TxStatus?>(null) }
    val clipboard = LocalClipboardManager.current

    LaunchedEffect(tab) { viewModel.ensureTab(tab) }
    LifecycleResumeEffect(viewModel) {
        viewModel.onResume()
        OnPauseOrDisposeResult(this)
    }
    LaunchedEffect(viewModel) {
        while (true) {
            delay(AUTO_REFRESH_MS)
            viewModel.autoRefresh()
        }
    }
    // Text shared with the app (MainActivity → SmsImportBus) opens the import sheet.
    val shared by SmsImportBus.pending.collectAsStateWithLifecycle()
    LaunchedEffect(shared) {
        shared?.let { importText = it; SmsImportBus.consume() }
    }

    val statusLabels = listOf(
        TxStatus.Pending.wire to "در انتظار", TxStatus.Open.wire to "انجام‌نشده", TxStatus.Done.wire to "انجام‌شده",
        "bot" to "ربات", "archive" to "آرشیو",
    )
    val tabStatus = TxStatus.entries.firstOrNull { it.wire == tab }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("تراکنش‌ها", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(remember(viewModel) { ToggleOrderRef(viewModel) }) {
                Icon(Icons.Default.SwapVert, if (ui.orderAsc) "قدیمی‌ترین اول" else "جدیدترین اول")
            }
            IconButton({ viewModel.setSettingsOpen(true) }) { Icon(Icons.Default.Settings, "تنظیمات پیامک") }
            IconButton({ backfillOpen = true }, content = backfillIcon)
            IconButton({ importText = clipboard.getText()?.text.orEmpty() }, content = pasteSmsIcon)
            IconButton({ manualOpen = true }, content = manualTxIcon)
        }
        if (ui.listening) {
            Surface(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp), shape = RoundedCornerShape(10.dp),
                color = Color(0xFF0E9F6E).copy(alpha = 0.1f), content = listeningBanner,
            )
        }
        if (ui.cards.isNotEmpty()) {
            val cards: List<Any> = ui.cards
            val cardItems = CardItemsContent(cards, viewModel, uiState)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                item {
                    CardFilterPill("همه‌ی کارت‌ها", ui.cardFilter == null, Icons.Default.Apps,
                        MaterialTheme.colorScheme.primary) { viewModel.switchCardFilter(null) }
                }
                items(cards.size, CardItemsKey({ (it as OrgCard).id }, cards), CardItemsContentType(CardItemsDefaultContentType, cards)) {
                    cardItems(this, it, currentComposer, 0)
                }
            }
        }
        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            SegmentedTabs(
                statusLabels.map { (key, label) ->
                    val n = TxStatus.entries.firstOrNull { it.wire == key }?.let { ui.counts[it] }
                        ?: if (key == "bot") ui.botTotal else 0
                    key to if (n > 0) "$label ${n.faNum()}" else label
                },
                tab,
            ) { tabState.value = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (tabStatus == TxStatus.Pending && (ui.counts[TxStatus.Pending] ?: 0) > 0) {
                    TextButton({ approveAllOpen = true }, content = approveAllButtonLabel)
                }
                Spacer(Modifier.weight(1f))
                if (tabStatus != null) TextButton({ archiveStatus = tabStatus }) { Text("انتقال به آرشیو") }
            }
        }
        PullToRefreshBox(ui.refreshing, viewModel::refresh, Modifier.weight(1f).fillMaxWidth()) {
            val days = ui.days[tab].orEmpty().sortedWith(DateComparator<TxDaySummary>())
                .let { if (ui.orderAsc) it else it.reversed() }
            if (days.isEmpty()) {
                if (ui.loading) LoadingBox() else EmptyState(Icons.Default.ReceiptLong, "تراکنشی نیست")
            } else LazyColumn(Modifier.fillMaxSize()) {
                days.forEach { d ->
                    val open = dayKey(tab, d.date) in ui.openDays
                    item(key = "day-$tab-${d.date}") {
                        Row(
                            Modifier.fillMaxWidth().clickable { viewModel.toggleDay(tab, d.date) }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(d.date.faDate(), style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.width(8.dp))
                            Text("${d.count.faNum()} تراکنش", style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.weight(1f))
                            d.totalAmountRial?.let {
                                Text("${(it / 10).faNum()} تومان", style = MaterialTheme.typography.labelMedium)
                            }
                            Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
                        }
                    }
                    if (open) {
                        val list = ui.dayItems[tab]?.get(d.date)
                        if (list == null) {
                            if (dayKey(tab, d.date) in ui.dayLoading) item(content = dayLoadingItem)
                        } else {
                            val items: List<Any> = list.sortedBy { it.receivedAt }.let { if (ui.orderAsc) it else it.reversed() }
                            // Two transactions of one day with the same amount may be one payment sent twice.
                            val colliding = list.filter { it.amountRial != null }.groupBy { it.amountRial }
                                .values.filter { it.size > 1 }.flatten().map { it.id }.toSet()
                            val txItems = TxItemsContent(items, viewModel, d, isOwner, colliding, tabState, uiState,
                                confirmActionState, editAmountTxState)
                            items(items.size, TxItemsKey({ (it as OrgTransaction).id }, items), TxItemsContentType(TxItemsDefaultContentType, items)) {
                                txItems(this, it, currentComposer, 0)
                            }
                        }
                    }
                }
                item(content = listEndSpacer)
            }
        }
    }

    confirmActionState.value?.let { c ->
        AlertDialog(
            onDismissRequest = { confirmActionState.value = null },
            title = { Text(c.kind.title) },
            text = { Text(c.kind.message) },
            confirmButton = {
                TextButton({
                    confirmActionState.value = null
                    when (c.kind) {
                        TxConfirm.Kind.MarkDone -> viewModel.markDone(c.tx.id)
                        TxConfirm.Kind.Reopen -> viewModel.reopen(c.tx.id, c.tx.purchaseId != null)
                        TxConfirm.Kind.Reject -> viewModel.reject(c.tx.id)
                        TxConfirm.Kind.Delete -> viewModel.delete(c.tx.id)
                    }
                }) { Text(c.kind.confirmLabel) }
            },
            dismissButton = { TextButton({ confirmActionState.value = null }, content = confirmActionDismissLabel) },
        )
    }
    editAmountTxState.value?.let { tx ->
        var amount by remember(tx.id) { mutableStateOf(tx.amountRial?.let { (it / 10).toString() } ?: "") }
        AlertDialog(
            onDismissRequest = { editAmountTxState.value = null },
            title = { Text("اصلاح مبلغ") },
            text = {
                AppTextField(amount, { amount = it }, "مبلغ (تومان)", ltr = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            },
            confirmButton = {
                TextButton({
                    editAmountTxState.value = null
                    viewModel.updateAmount(tx.id, amount.toEnDigits().filter { it.isDigit() }.toLongOrNull()?.times(10))
                }) { Text("ذخیره") }
            },
            dismissButton = { TextButton({ editAmountTxState.value = null }) { Text("انصراف") } },
        )
    }
    if (approveAllOpen) {
        AlertDialog(
            onDismissRequest = { approveAllOpen = false },
            title = approveAllTitle,
            confirmButton = { TextButton({ approveAllOpen = false; viewModel.approveAll() }, content = approveAllConfirmLabel) },
            dismissButton = { TextButton({ approveAllOpen = false }, content = approveAllDismissLabel) },
        )
    }
    archiveStatus?.let { st ->
        AlertDialog(
            onDismissRequest = { archiveStatus = null },
            title = { Text("انتقال به آرشیو؟") },
            text = { Text("همه‌ی تراکنش‌های «${statusLabels.first { it.first == st.wire }.second}» به آرشیو منتقل می‌شوند.") },
            confirmButton = { TextButton({ archiveStatus = null; viewModel.clearStatus(st) }, content = archiveConfirmLabel) },
            dismissButton = { TextButton({ archiveStatus = null }, content = archiveDismissLabel) },
        )
    }
    if (ui.pendingCoinReopen != null) {
        val dismiss = remember(viewModel) { DismissCoinReopenRef(viewModel) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = coinReopenTitle,
            text = { Text(ui.pendingCoinReopenMsg ?: "") },
            confirmButton = { TextButton(remember(viewModel) { ConfirmCoinReopenAction(viewModel) }) { Text("کسر از سکه") } },
            dismissButton = { TextButton(dismiss, content = coinReopenDismissLabel) },
        )
    }
    ui.assignTx?.let { tx ->
        if (!ui.assignLoading && ui.assignRaffles.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = viewModel::cancelAssign,
                title = { Text("فروش کد برای این تراکنش") },
                text = {
                    Column {
                        ui.assignRaffles.forEach { r ->
                            val qty = viewModel.suggestedQty(tx, r)
                            TextButton({
                                viewModel.cancelAssign()
                                onOpenRoute(Routes.raffleSell(r.id, qty, tx.id))
                            }) { Text("${r.name} — ${qty.faNum()} کد") }
                        }
                    }
                },
                confirmButton = {},
                dismissButton = { TextButton(viewModel::cancelAssign) { Text("انصراف") } },
            )
        }
    }
    ui.cardAssignTx?.let { CardAssignSheet(it, ui, viewModel) }
    ui.receipt?.let { ReceiptSheet(it, onClose = viewModel::closeReceipt) }
    if (ui.settingsOpen) TxSettingsDialog(ui, viewModel)
    if (manualOpen) ManualTxSheet(ui, viewModel) { manualOpen = false }
    importText?.let { ImportSmsSheet(it, ui, viewModel) { importText = null } }
    if (backfillOpen) BackfillSheet(viewModel) { backfillOpen = false }
}
