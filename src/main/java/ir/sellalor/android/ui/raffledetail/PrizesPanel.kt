package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import ir.sellalor.android.core.util.faDate
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.maskMobile
import ir.sellalor.android.core.util.ordinalFa
import ir.sellalor.android.data.model.BuyerStats
import ir.sellalor.android.data.model.PrizeProfile
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.RafflePrize
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.ErrorText
import ir.sellalor.android.ui.common.LoadingBox
import kotlinx.coroutines.launch

/**
 * The prizes tab: the draw lock with the backup on this phone, adding prizes or a profile's, and
 * one card per prize whose winner is drawn by code (offline from the backup, queued until the
 * server takes it). Editing is hidden offline and in a deleted raffle; the lock buttons show only
 * to [canManageLock].
 */
@Composable
fun PrizesPanel(
    raffle: Raffle,
    offlineSnapshot: Boolean,
    canManageLock: Boolean,
    viewModel: PrizesViewModel = viewModel(
        key = "prizes-${raffle.id}-$offlineSnapshot",
        factory = viewModelFactory { initializer { PrizesViewModel(raffle, PrizeApi, offlineSnapshot) } },
    ),
) {
    val state = viewModel.ui.collectAsStateWithLifecycle()
    val ui = state.value
    val editable = !ui.offline && !viewModel.isDeleted

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (ui.offline) {
            Surface(color = MaterialTheme.colorScheme.errorContainer, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                Text(
                    "آفلاین: برنده از نسخه‌ی پشتیبان روی گوشی ثبت و بعد از اتصال به سرور فرستاده می‌شود" +
                        if (ui.pendingDraws.isEmpty()) "" else " (${faNum(ui.pendingDraws.size)} ثبت در صف)",
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        if (canManageLock && editable) DrawLockControls(ui, viewModel)
        if (editable) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppButton("افزودن جایزه", { viewModel.update { it.copy(addOpen = true) } }, Modifier.weight(1f), outlined = true, icon = Icons.Default.Add)
                AppButton("پروفایل جوایز", { viewModel.update { it.copy(applyOpen = true) } }, Modifier.weight(1f), outlined = true, icon = Icons.AutoMirrored.Filled.PlaylistAdd)
            }
        }
        when {
            ui.loading -> LoadingBox()
            ui.prizes.isEmpty() -> EmptyState(Icons.Default.EmojiEvents, "جایزه‌ای برای این دوره تعریف نشده است")
            else -> {
                val prizes = ui.prizes
                val card = PrizeItemContent(prizes, raffle.codeDigits, viewModel, state)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(
                        prizes.size,
                        key = PrizeItemKey({ (it as RafflePrize).id }, prizes),
                        contentType = PrizeItemContentType(PrizeItemNullContentType, prizes),
                    ) { card.invoke(this, it) }
                    item(content = ComposableSingletonsPrizesPanel.BottomSpacerItem)
                }
            }
        }
    }

    if (ui.addOpen || ui.editPrize != null) {
        PrizeFormDialog(ui.editPrize, raffle.id, viewModel) { viewModel.update { it.copy(addOpen = false, editPrize = null) } }
    }
    if (ui.applyOpen) ApplyProfileSheet(raffle.id, ui.profiles, viewModel)
    ui.nameTarget?.let { WinnerNameDialog(it, viewModel) }
    ui.statsUserId?.let { BuyerStatsDialog(it, viewModel) }

    ui.clearTarget?.let { p ->
        val dismiss = { viewModel.update { it.copy(clearTarget = null) } }
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletonsPrizesPanel.ClearWinnerTitle,
            text = { Text("کد ${p.winnerNumber?.let { faCode(it, raffle.codeDigits) } ?: "—"} از «${p.title}» برداشته می‌شود.") },
            confirmButton = { TextButton({ viewModel.clearWinner(p) }, content = ComposableSingletonsPrizesPanel.ClearWinnerConfirmLabel) },
            dismissButton = { TextButton(dismiss, content = ComposableSingletonsPrizesPanel.ClearWinnerDismissLabel) },
        )
    }
    ui.deleteTarget?.let { p ->
        val dismiss = { viewModel.update { it.copy(deleteTarget = null) } }
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletonsPrizesPanel.DeletePrizeTitle,
            text = { Text(p.title) },
            confirmButton = { TextButton({ viewModel.deletePrize(p) }, content = ComposableSingletonsPrizesPanel.DeletePrizeConfirmLabel) },
            dismissButton = { TextButton(dismiss, content = ComposableSingletonsPrizesPanel.DeletePrizeDismissLabel) },
        )
    }
    if (ui.unlockConfirm) {
        val dismiss = { viewModel.update { it.copy(unlockConfirm = false) } }
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletonsPrizesPanel.UnlockTitle,
            text = ComposableSingletonsPrizesPanel.UnlockText,
            confirmButton = { TextButton(viewModel::unlockDraw, content = ComposableSingletonsPrizesPanel.UnlockConfirmLabel) },
            dismissButton = { TextButton(dismiss, content = ComposableSingletonsPrizesPanel.UnlockDismissLabel) },
        )
    }
    // The queued draws the server refused once the connection was back.
    ui.syncWarnings?.let { warnings ->
        val dismiss = { viewModel.update { it.copy(syncWarnings = null) } }
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletonsPrizesPanel.SyncWarningsTitle,
            text = { Text(warnings.joinToString("\n")) },
            confirmButton = { TextButton(dismiss, content = ComposableSingletonsPrizesPanel.SyncWarningsConfirmLabel) },
        )
    }
}

/** Lock (the backup is saved on this phone), download the backup again, unlock. */
@Composable
private fun DrawLockControls(ui: PrizesUiState, vm: PrizesViewModel) {
    if (!ui.drawLocked) {
        AppButton("بستن دوره", vm::lockDraw, Modifier.fillMaxWidth(), loading = ui.lockBusy, icon = Icons.Default.Lock)
        return
    }
    Text(
        when {
            ui.snapshotReady -> "دوره بسته است؛ نسخه‌ی پشتیبان روی این گوشی ذخیره است."
            ui.snapshotStale -> "نسخه‌ی پشتیبان این گوشی قدیمی است؛ دوباره دانلود کنید."
            else -> "دوره بسته است ولی نسخه‌ی پشتیبانی روی این گوشی نیست."
        },
        style = MaterialTheme.typography.labelMedium,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton("دانلود نسخه‌ی پشتیبان", vm::refreshSnapshot, Modifier.weight(1f), loading = ui.lockBusy, outlined = true, icon = Icons.Default.Download)
        AppButton("باز کردن دوره", { vm.update { it.copy(unlockConfirm = true) } }, Modifier.weight(1f), enabled = !ui.lockBusy, icon = Icons.Default.LockOpen)
    }
}

/** Adds a prize ([prize] null) or edits it; an edited prize can be deleted from here. */
@Composable
private fun PrizeFormDialog(prize: RafflePrize?, raffleId: Long, vm: PrizesViewModel, onClose: () -> Unit) {
    val title = remember(prize) { mutableStateOf(prize?.title.orEmpty()) }
    val amount = remember(prize) { mutableStateOf(prize?.amount?.takeIf { it > 0 }?.toString().orEmpty()) }
    val badge = remember(prize) { mutableStateOf(prize?.badge.orEmpty()) }
    val isGrand = remember(prize) { mutableStateOf(prize?.isGrand ?: false) }
    val busy = remember(prize) { mutableStateOf(false) }
    val error = remember(prize) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (prize == null) "جایزه‌ی تازه" else "ویرایش جایزه") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppTextField(title.value, { title.value = it }, "عنوان جایزه")
                AppTextField(
                    amount.value, { amount.value = it }, "مبلغ (تومان)",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), ltr = true,
                )
                AppTextField(badge.value, { badge.value = it }, "برچسب (اختیاری)")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isGrand.value, { isGrand.value = it })
                    Text("جایزه‌ی ویژه")
                }
                ErrorText(error.value.ifEmpty { null })
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    setPrizeFormBusy(busy, true)
                    error.value = ""
                    scope.launch { savePrizeRequest(prize, raffleId, { onClose(); vm.load() }, amount, title, badge, isGrand, busy, error) }
                },
                enabled = !busy.value,
            ) { Text("ذخیره") }
        },
        dismissButton = {
            Row {
                if (prize != null) {
                    TextButton({ vm.update { it.copy(editPrize = null, deleteTarget = prize) } }) {
                        Text("حذف جایزه", color = MaterialTheme.colorScheme.error)
                    }
                }
                TextButton(onClose) { Text("انصراف") }
            }
        },
    )
}

/** The organization's prize profiles; tapping one puts its prizes in place of the raffle's. */
@Composable
private fun ApplyProfileSheet(raffleId: Long, profiles: List<PrizeProfile>, vm: PrizesViewModel) {
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val close = { vm.update { it.copy(applyOpen = false) } }
    AppModalSheet("اعمال پروفایل جوایز", close) {
        Text(
            if (profiles.isEmpty()) "پروفایل جوایزی ساخته نشده است؛ در تنظیمات کسب‌وکار بسازید."
            else "جوایز این دوره جای خود را به جوایز پروفایل می‌دهند.",
            style = MaterialTheme.typography.labelMedium,
        )
        profiles.forEach { p ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(enabled = !busy.value) {
                    setApplyProfileSheetBusy(busy, true)
                    error.value = ""
                    scope.launch { applyProfileRequest(raffleId, p.id, { close(); vm.load() }, busy, error) }
                },
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(p.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Text(p.items.joinToString("، ") { it.title }, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        ErrorText(error.value.ifEmpty { null })
    }
}

/** Renames the winner (the buyer's name in the organization). */
@Composable
private fun WinnerNameDialog(target: RafflePrize, vm: PrizesViewModel) {
    val name = remember(target) { mutableStateOf(target.winnerName.orEmpty()) }
    val busy = remember(target) { mutableStateOf(false) }
    val error = remember(target) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val close = { vm.update { it.copy(nameTarget = null) } }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("نام برنده") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppTextField(name.value, { name.value = it }, "نام مخاطب")
                ErrorText(error.value.ifEmpty { null })
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    setEditBuyerBusy(busy, true)
                    error.value = ""
                    scope.launch { updateBuyerNameRequest(target.winnerBuyerId, { close(); vm.load() }, name, busy, error) }
                },
                enabled = !busy.value,
            ) { Text("ذخیره") }
        },
        dismissButton = { TextButton(close) { Text("انصراف") } },
    )
}

/** The buyer's record in the organization: codes, raffles, the prizes won and the purchases. */
@Composable
private fun BuyerStatsDialog(userId: Long, vm: PrizesViewModel) {
    var stats by remember(userId) { mutableStateOf<BuyerStats?>(null) }
    var error by remember(userId) { mutableStateOf<String?>(null) }
    LaunchedEffect(userId) {
        val (res, s) = PrizeApi.buyerStats(userId)
        if (s == null) error = res.message ?: "خطای شبکه" else stats = s
    }
    val close = { vm.update { it.copy(statsUserId = null) } }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stats?.name ?: "سابقه‌ی خریدار") },
        text = {
            val s = stats
            when {
                error != null -> ErrorText(error)
                s == null -> CircularProgressIndicator()
                else -> Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(maskMobile(s.mobile), style = MaterialTheme.typography.labelMedium)
                    Text("${faNum(s.totalCodes)} کد در ${faNum(s.rafflesParticipated)} دوره · ${faNum(s.winCount)} بار برنده")
                    if (s.wins.isNotEmpty()) Text("جوایز", style = MaterialTheme.typography.titleSmall)
                    s.wins.forEach { w ->
                        Text(
                            "${w.raffleName} — جایزه‌ی ${ordinalFa(w.rank)}: ${w.prizeTitle} · کد ${faCode(w.codeNumber, w.codeDigits)} · ${faDate(w.drawnAt)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (s.purchases.isNotEmpty()) Text("خریدها", style = MaterialTheme.typography.titleSmall)
                    s.purchases.forEach { p ->
                        Text("${p.raffleName}: ${p.codes.joinToString("، ") { faCode(it, p.codeDigits) }}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = { TextButton(close) { Text("بستن") } },
    )
}
