/*
 * Runs a two-stage sale whose state all lives in SellViewModel. In the Form stage the seller
 * enters the buyer, the quantity, and either hand-picked codes or composition settings, then
 * submits to reserve codes. In the Preview stage the reservation is shown with a countdown. The
 * seller can remove, add or regenerate codes there, then confirm or go back to the form. Field
 * edits go through vm.update with copies of the state; the sheet itself keeps only the
 * close-confirmation flag. Closing during Preview asks first, then calls cancelOnClose before
 * onClose so the reserved codes are released.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.localMobile
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.CompositionReport
import ir.sellalor.android.ui.common.ErrorText
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.PurchaseComposition
import kotlinx.coroutines.launch

/**
 * Selling codes: the buyer and quantity form reserves codes, the preview edits the reservation
 * until it is confirmed (→ [onDone]) or dropped. Closing during the preview asks first and then
 * cancels the reservation.
 */
@Composable
fun SellSheet(raffle: Raffle, initialQty: Int, onClose: () -> Unit, onDone: (SellResult) -> Unit) {
    // The key gives each raffle its own instance in the hosting owner's store, so reopening the
    // sheet for the same raffle while that owner lives returns the same view model and state, and
    // initialQty is used only on first creation.
    val vm: SellViewModel = viewModel(
        key = "sell-${raffle.id}",
        factory = viewModelFactory { initializer { SellViewModel(RaffleApi, raffle, initialQty) } },
    )
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Held in remember, so the close question is forgotten when the sheet leaves composition.
    var askClose by remember { mutableStateOf(false) }

    // In the Form stage nothing is reserved yet, so closing goes straight to onClose without
    // asking.
    AppModalSheet(title = "فروش کد · ${raffle.name}", onClose = { if (ui.stage == SellStage.Preview) askClose = true else onClose() }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (ui.stage) {
                SellStage.Form -> SellForm(raffle, ui, vm)
                SellStage.Preview -> SellPreview(raffle, ui, vm, onDone)
            }
        }
    }

    // The confirm button hides the dialog, cancels the reservation, then closes the sheet, so the
    // cancel is issued before the sheet goes away.
    if (askClose) {
        AlertDialog(
            onDismissRequest = { askClose = false },
            title = { CloseQuestionLabel() },
            text = { Text("پیش\u200cنمایش فروش لغو و کدهای رزروشده آزاد می\u200cشوند.") },
            confirmButton = {
                TextButton(onClick = { askClose = false; vm.cancelOnClose(); onClose() }) { CloseLabelError() }
            },
            dismissButton = { TextButton(onClick = { askClose = false }) { ContinueSellLabel() } },
        )
    }
}

/**
 * The buyer form: each field writes straight into the view model's state, and submit reserves
 * codes either from ui.picked in manual mode or from the quantity and composition otherwise.
 */
@Composable
private fun SellForm(raffle: Raffle, ui: SellUiState, vm: SellViewModel) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    var mobileFocused by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppTextField(
            ui.mobile, vm::onMobileChange, "موبایل خریدار",
            modifier = Modifier.weight(1f).onFocusChanged {
                // onFocusChanged also fires when the field first appears; checking the previous
                // value means onMobileBlur runs only on a real change from focused to unfocused.
                if (mobileFocused && !it.isFocused) vm.onMobileBlur()
                mobileFocused = it.isFocused
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            ltr = true,
        )
        // Reading the clipboard is a suspending call, so it runs in this composable's scope and is
        // cancelled if the form leaves composition.
        IconButton(onClick = { scope.launch { pasteMobileFromClipboard(clipboard, vm) } }) { PasteNumberIcon() }
    }
    if (ui.mobileWarn) ErrorText("شماره موبایل نامعتبر است")
    if (ui.suggestOpen) Suggestions(ui, vm)
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppTextField(ui.name, vm::onNameChange, "نام | نیت خریدار", Modifier.weight(1f))
        if (ui.name.isNotEmpty()) IconButton(onClick = vm::clearName) { ClearIcon() }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppTextField(ui.displayName, vm::onDisplayNameChange, "نام نمایشی", Modifier.weight(1f))
        if (ui.displayName.isNotEmpty()) IconButton(onClick = vm::clearDisplayName) { ClearIcon() }
    }
    // Input goes through toEnDigits and then keeps only digit characters, so typing "1 2x" stores
    // "12".
    AppTextField(
        ui.qty, { v -> vm.update { it.copy(qty = v.toEnDigits().filter(Char::isDigit)) } }, "تعداد کد",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), ltr = true,
    )
    AppTextField(ui.desc, { v -> vm.update { it.copy(desc = v) } }, "توضیحات", singleLine = false, minLines = 2)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("انتخاب دستی کدها", Modifier.weight(1f))
        Switch(checked = ui.manual, onCheckedChange = { vm.toggleManual() })
    }
    // An empty field or a number too large for Int makes toIntOrNull return null, so qty falls
    // back to 0; for example "" gives 0.
    val qty = ui.qty.toEnDigits().toIntOrNull() ?: 0
    if (ui.manual) {
        Text("${faNum(ui.picked.size)} از ${faNum(qty)} کد انتخاب شده", style = MaterialTheme.typography.labelMedium)
        // An empty codeMap is treated as still loading, so the grid is shown only once code states
        // exist.
        if (ui.codeMap.isEmpty()) LoadingBox() else PickGrid(raffle, ui, vm)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The balanced option and the composition editor apply only in automatic mode; in
            // manual mode the picked codes are used instead.
            Checkbox(checked = ui.balanced, onCheckedChange = { b -> vm.update { it.copy(balanced = b) } })
            Text("پخش متوازن کدها در بازه")
        }
        // The editor receives qty and the code layout, and each change replaces ui.composition
        // through a state copy.
        PurchaseComposition(raffle.codePattern, qty, raffle.codeDigits, ui.composition) { c -> vm.update { it.copy(composition = c) } }
    }
    ErrorText(ui.error)
    // ui.busy drives the spinner while the reservation request runs.
    AppButton("رزرو و پیش\u200cنمایش", vm::submit, Modifier.fillMaxWidth(), loading = ui.busy)
}

/** Earlier buyers of the organization matching the mobile or name typed; a tap fills the form. */
@Composable
private fun Suggestions(ui: SellUiState, vm: SellViewModel) {
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when {
                        ui.searching -> "در حال جستجو…"
                        ui.searchedEmpty -> "خریداری با این مشخصات نیست"
                        else -> "خریداران پیشین"
                    },
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                )
                IconButton(onClick = remember(vm) { dismissSuggestionsRef(vm) }) { CloseSuggestionsIcon() }
            }
            // The list is hidden while a search runs, and at most six earlier buyers are shown.
            if (!ui.searching) ui.suggestions.take(6).forEach { b ->
                Row(Modifier.fillMaxWidth().clickable { vm.pickContact(b) }.padding(vertical = 8.dp)) {
                    // Shows the last display name, then the name, then a dash when both are null.
                    Text(b.lastDisplayName ?: b.name ?: "—", Modifier.weight(1f))
                    // The part of the number that matched what was typed is in bold.
                    val m = localMobile(b.mobile)
                    // lastIndexOf finds the last match, and an empty needle gives -1 so nothing is
                    // bold; for m "0912345" and needle "345", at is 4 and characters 4 to 7 are
                    // bold.
                    val at = if (ui.suggestNeedle.isEmpty()) -1 else m.lastIndexOf(ui.suggestNeedle)
                    Text(buildAnnotatedString {
                        append(fa(m))
                        if (at >= 0) addStyle(SpanStyle(fontWeight = FontWeight.Bold), at, at + ui.suggestNeedle.length)
                    }, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** Every number of the raffle; free ones are picked and unpicked with a tap. */
@Composable
private fun PickGrid(raffle: Raffle, ui: SellUiState, vm: SellViewModel) {
    // Rebuilt only when the range changes; start 1 and end 100 give 100 cells, and an end below
    // the start gives an empty grid.
    val numbers: List<Any> = remember(raffle.startNumber, raffle.endNumber) { (raffle.startNumber..raffle.endNumber).toList() }
    LazyVerticalGrid(GridCells.Adaptive(56.dp), Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
        items(
            count = numbers.size,
            key = ItemKeyFunction({ it }, numbers),
            contentType = ItemContentTypeFunction(NullContentType, numbers),
        ) { i ->
            val n = numbers[i] as Int
            // Only a codeMap value of exactly "free" makes a cell tappable; a missing entry counts
            // as taken.
            val free = ui.codeMap[n] == "free"
            val picked = n in ui.picked
            Surface(
                modifier = Modifier.padding(2.dp).clickable(enabled = free) { vm.togglePick(n) },
                shape = RoundedCornerShape(6.dp),
                color = when {
                    // The picked colour is checked first, so a picked code is drawn as picked
                    // whatever its map value.
                    picked -> MaterialTheme.colorScheme.primary
                    free -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    else -> Color.LightGray.copy(alpha = 0.3f)
                },
                contentColor = if (picked) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            ) {
                Text(faCode(n, raffle.codeDigits), Modifier.padding(vertical = 5.dp), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun SellPreview(raffle: Raffle, ui: SellUiState, vm: SellViewModel, onDone: (SellResult) -> Unit) {
    // Nothing is drawn in Preview until a reservation exists.
    val r = ui.reservation ?: return
    // Minutes and zero-padded seconds, so 125 seconds shows as 2:05; below 60 seconds the text
    // turns to the error colour.
    Text(
        "مهلت رزرو: " + fa("%d:%02d".format(ui.secondsLeft / 60, ui.secondsLeft % 60)),
        style = MaterialTheme.typography.titleSmall,
        color = if (ui.secondsLeft < 60) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
    )
    Text("${faNum(r.reservedCodes.size)} کد رزرو شد", style = MaterialTheme.typography.labelMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        r.reservedCodes.forEach { n ->
            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 10.dp)) {
                    Text(faCode(n, raffle.codeDigits), fontWeight = FontWeight.Bold)
                    // Removal is disabled while a request is in progress, so only one change runs
                    // at a time.
                    IconButton(onClick = { vm.removeCode(n) }, enabled = !ui.busy, modifier = Modifier.size(32.dp)) { DeleteIcon() }
                }
            }
        }
    }
    // A blank number adds a random free code.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppTextField(
            ui.addNumber, { v -> vm.update { it.copy(addNumber = v.toEnDigits().filter(Char::isDigit)) } }, "افزودن کد با شماره",
            Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), ltr = true,
        )
        // addNumber already holds only digits; blank gives null, which requests a random free
        // code, and a number too large for Int also gives null.
        AppButton("افزودن", { vm.addCode(ui.addNumber.toIntOrNull()) }, enabled = !ui.busy)
    }
    // The same button opens and closes the list of free codes, and its label follows ui.freeOpen.
    TextButton(onClick = vm::toggleFreeBrowser) { Text(if (ui.freeOpen) "بستن فهرست کدهای آزاد" else "انتخاب از کدهای آزاد") }
    if (ui.freeOpen) {
        if (ui.freeLoading) LoadingBox()
        else LazyVerticalGrid(GridCells.Adaptive(56.dp), Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
            // Each free code is keyed by its own number and takes one grid cell, so the grid keeps
            // items stable as codes are added or taken.
            val free: List<Any> = ui.freeCodes
            items(
                count = free.size,
                key = ItemKeyAt({ it as Int }, free),
                span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, free),
                contentType = ItemContentTypeAt(NullItemContentType, free),
            ) { PreviewGridItem(this, it, free, ui, vm) }
        }
    }
    // Disabled while busy, like the other actions that change the reservation.
    TextButton(onClick = vm::regenerate, enabled = !ui.busy) { Text("انتخاب دوباره‌ی کدها") }
    CompositionReport(r.composition, raffle.codeDigits)
    ErrorText(ui.error)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton("بازگشت", vm::backToForm, Modifier.weight(1f), enabled = !ui.busy, outlined = true)
        // Confirm hands onDone to the view model, which calls it with the SellResult; while it
        // runs, Back is disabled and Confirm shows loading.
        AppButton("تأیید فروش", { vm.confirm(onDone) }, Modifier.weight(1f), loading = ui.busy)
    }
}
