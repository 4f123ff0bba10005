/*
 * Shows one raffle and routes every user action back to RaffleDetailViewModel, whose `ui` state
 * flow drives what is drawn: the header, the panel for the selected tab, and the sheets and
 * dialogs on top. The view model is built once with the navigation arguments, and pollRaffleDetail
 * runs alongside for as long as the screen is composed. Whether the draw lock can be managed is
 * worked out here from ownership, operator rights and offline mode. That one flag gates both the
 * header click that opens StatusDialog and the prize panel. Each confirmation dialog appears while
 * its state field is set and goes away when the view model clears it.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.SegmentedTabs
import ir.sellalor.android.ui.raffles.RaffleStats

/**
 * One raffle: header, tabs (codes, purchases, prizes), selling, releasing and the draw lock.
 * [sellQty] >= 0 opens the sell sheet once with that quantity; [txId] > 0 links the sale to that
 * transaction; [tab], [search] and [searchBy] open a tab (the purchases search).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RaffleDetailScreen(
    raffleId: Long,
    isOwner: Boolean,
    currentUserId: Long,
    onBack: () -> Unit,
    sellQty: Int = -1,
    txId: Long = 0L,
    offlineSnapshot: Boolean = false,
    tab: String? = null,
    search: String = "",
    searchBy: String? = null,
) {
    // The factory runs only when no instance exists yet for this owner, so later changes to
    // sellQty, txId, offlineSnapshot or tab never reach a view model that already exists.
    val vm: RaffleDetailViewModel = viewModel(
        factory = viewModelFactory { initializer { RaffleDetailViewModel(raffleId, RaffleApi, sellQty, txId, offlineSnapshot, tab) } }
    )
    // Collection pauses while the lifecycle is below STARTED, so state emitted in the background
    // is only drawn once the screen is visible again.
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Keyed on Unit, so the polling starts once on entering composition, is not restarted by
    // recomposition, and is cancelled with the effect's coroutine when the screen leaves.
    LaunchedEffect(Unit) { pollRaffleDetail(vm) }
    val raffle = ui.raffle

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(raffle?.name ?: "دوره", maxLines = 1) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletons.BackIcon) },
                actions = {
                    if (raffle != null) IconButton(onClick = { vm.setPrintOpen(true) }, content = ComposableSingletons.PrintIcon)
                },
            )
        },
        floatingActionButton = {
            if (raffle != null && raffle.isActive && !ui.openedFromOfflineSnapshot) {
                // Shown only for an active raffle opened live; a saved offline copy cannot sell.
                ExtendedFloatingActionButton(onClick = { vm.setSellOpen(true) }) {
                    Icon(Icons.Default.Add, null)
                    Text("فروش کد", Modifier.padding(start = 8.dp))
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            // The offline banner comes before the null check, so it shows even while the loading
            // box is displayed.
            if (ui.openedFromOfflineSnapshot) {
                Surface(color = MaterialTheme.colorScheme.errorContainer, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "حالت آفلاین: نسخه‌ی ذخیره‌شده روی گوشی نمایش داده می‌شود",
                        modifier = Modifier.padding(10.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
            if (raffle == null) {
                LoadingBox()
                // This leaves only the Column lambda; the sheets and dialogs below are still
                // composed, and the three confirmation dialogs do not depend on the raffle being
                // loaded.
                return@Column
            }
            // Offline this is always false; online, an owner gets true, and a non-owner gets true
            // only if the raffle allows operators to manage the lock and currentUserId is in its
            // operators list.
            val canManageLock = !ui.openedFromOfflineSnapshot && (isOwner ||
                (raffle.operatorCanManageDrawLock && raffle.operators.any { it.userId == currentUserId }))
            RaffleHeader(raffle, canManageLock) { vm.setStatusDialogOpen(true) }
            Spacer(Modifier.height(8.dp))
            // remember(vm) keeps one callback instance across recompositions, so SegmentedTabs is
            // not handed a new lambda on every state change.
            SegmentedTabs(DetailTab.entries.map { it to it.label }, ui.tab, remember(vm) { SetTab(vm) })
            Spacer(Modifier.height(8.dp))
            when (ui.tab) {
                // Only the codes panel takes weight(1f) and fills the height left in the Column.
                DetailTab.Codes -> CodesPanel(ui, vm, raffle.codeDigits, isOwner, currentUserId, Modifier.weight(1f))
                // search and searchBy come straight from the screen arguments on every
                // composition, not from the view model.
                DetailTab.Purchases -> PurchasesPanel(
                    raffle, ui.showFullPhone, isOwner, currentUserId, ui.openedFromOfflineSnapshot, search, searchBy,
                )
                DetailTab.Prizes -> PrizesPanel(raffle, ui.openedFromOfflineSnapshot, canManageLock)
            }
        }
    }

    // Drawn outside the Scaffold so they cover the whole screen, and only once the raffle has
    // loaded.
    if (raffle != null) {
        if (ui.statusDialogOpen) StatusDialog(raffle, ui, vm)
        if (ui.sellOpen) SellSheet(raffle, ui.sellInitialQty, onClose = { vm.setSellOpen(false) }, onDone = vm::onSellDone)
        // Closing the receipt sets it back to null, which removes the sheet on the next
        // composition.
        ui.receipt?.let { ReceiptSheet(it, raffle.codeDigits) { vm.setReceipt(null) } }
        if (ui.printOpen) PrintSheet(raffle, onClose = { vm.setPrintOpen(false) })
    }
    // Falls back to 0 before the raffle loads, so the release and cancel titles can still format a
    // code.
    val digits = raffle?.codeDigits ?: 0
    ui.releaseConfirm?.let { c ->
        val dismiss = remember(vm) { DismissReleaseConfirm(vm) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("آزادسازی کد ${faCode(c.number, digits)}؟") },
            text = { Text("خرید این کد لغو و کد دوباره آزاد می‌شود.") },
            confirmButton = { TextButton(onClick = { vm.release(c.id) }, content = ComposableSingletons.ReleaseConfirmLabel) },
            dismissButton = { TextButton(onClick = dismiss, content = ComposableSingletons.ReleaseDismissLabel) },
        )
    }
    // Only the null check on pendingCoinRelease is used; the dialog text comes from
    // pendingCoinReleaseMsg, and a null message shows as empty.
    if (ui.pendingCoinRelease != null) {
        val dismiss = remember(vm) { DismissCoinRelease(vm) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletons.CoinReleaseTitle,
            text = { Text(ui.pendingCoinReleaseMsg.orEmpty()) },
            confirmButton = { TextButton(onClick = remember(vm) { ConfirmCoinRelease(vm) }, content = ComposableSingletons.CoinReleaseConfirmLabel) },
            dismissButton = { TextButton(onClick = dismiss, content = ComposableSingletons.CoinReleaseDismissLabel) },
        )
    }
    // If the code has no purchaseId, the confirm button only dismisses and no cancellation is
    // sent.
    ui.reservationCancel?.let { c ->
        val dismiss = remember(vm) { DismissReservationCancel(vm) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("لغو رزرو کد ${faCode(c.number, digits)}؟") },
            text = ComposableSingletons.CancelReservationText,
            confirmButton = {
                TextButton(onClick = { c.purchaseId?.let(vm::cancelReservation) ?: dismiss() }, content = ComposableSingletons.CancelReservationConfirmLabel)
            },
            dismissButton = { TextButton(onClick = dismiss, content = ComposableSingletons.CancelReservationDismissLabel) },
        )
    }
}

/** Codes range, price, sales and the draw-lock status, which opens the status dialog for a manager. */
@Composable
private fun RaffleHeader(raffle: Raffle, canManageLock: Boolean, onStatus: () -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            RaffleStats(raffle)
            // The row is clickable only when canManageLock is true; everyone else sees the lock
            // state but cannot open the dialog.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = if (canManageLock) Modifier.clickable(onClick = onStatus) else Modifier,
            ) {
                // Colour, icon and label all come from isDrawLocked, so the three always agree.
                val color = if (raffle.isDrawLocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                Icon(if (raffle.isDrawLocked) Icons.Default.Lock else Icons.Default.LockOpen, null, tint = color)
                Text(
                    if (raffle.isDrawLocked) "دوره بسته است" else "دوره باز است",
                    color = color,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** The draw lock: lock (the backup is saved on this phone), download the backup again, unlock. */
@Composable
private fun StatusDialog(raffle: Raffle, ui: RaffleDetailUiState, vm: RaffleDetailViewModel) {
    AlertDialog(
        onDismissRequest = { vm.setStatusDialogOpen(false) },
        title = { Text(if (raffle.isDrawLocked) "دوره بسته است" else "دوره باز است") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // When locked, the dialog reports the local backup state and offers to download it
                // again or to unlock; when open, it offers only to lock.
                if (raffle.isDrawLocked) {
                    Text(
                        when {
                            // snapshotReady is checked first, so a ready backup is reported even
                            // if snapshotStale is also set.
                            ui.snapshotReady -> "نسخه‌ی پشتیبان روی این گوشی ذخیره است."
                            ui.snapshotStale -> "نسخه‌ی روی این گوشی قدیمی است؛ دوباره دریافت کنید."
                            else -> "نسخه‌ی پشتیبانی روی این گوشی نیست."
                        }
                    )
                    // Both buttons share lockBusy, so both show loading while any lock action
                    // runs.
                    AppButton("دریافت نسخه‌ی پشتیبان", vm::refreshSnapshot, Modifier.fillMaxWidth(), loading = ui.lockBusy, outlined = true)
                    AppButton("باز کردن دوره", vm::unlockDraw, Modifier.fillMaxWidth(), loading = ui.lockBusy)
                } else {
                    Text("با بستن دوره، فروش و تغییر کدها متوقف و نسخه‌ی پشتیبان روی این گوشی ذخیره می‌شود.")
                    AppButton("بستن دوره", vm::lockDraw, Modifier.fillMaxWidth(), loading = ui.lockBusy)
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.setStatusDialogOpen(false) }, content = ComposableSingletons.StatusDialogCloseLabel) },
    )
}
