package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.maskMobile
import ir.sellalor.android.data.model.CodeStatus
import ir.sellalor.android.data.model.RaffleCode
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.LoadingBox

/** The codes tab: status filter, release mode, phone display, pages of 100 codes and refresh. */
@Composable
internal fun CodesPanel(
    ui: RaffleDetailUiState,
    vm: RaffleDetailViewModel,
    codeDigits: Int,
    isOwner: Boolean,
    currentUserId: Long,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CodeFilter.entries.forEach { f ->
                FilterChip(selected = ui.codeFilter == f, onClick = { vm.setCodeFilter(f) }, label = { Text(f.label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!ui.openedFromOfflineSnapshot) {
                Surface(
                    onClick = remember(vm) { ToggleReleaseMode(vm) },
                    shape = RoundedCornerShape(50),
                    color = if (ui.releaseMode) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant,
                    content = ComposableSingletons.ReleaseChipLabel,
                )
            }
            IconButton(onClick = remember(vm) { ToggleFullPhone(vm) }) {
                Icon(
                    if (ui.showFullPhone) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    if (ui.showFullPhone) "پنهان کردن شماره‌ها" else "نمایش کامل شماره‌ها",
                )
            }
            IconButton(onClick = vm::refreshCodes, enabled = !ui.codesRefreshing) {
                if (ui.codesRefreshing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Icon(Icons.Default.Refresh, "بازخوانی کدها")
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { vm.setCodePage(ui.codePage - 1) }, enabled = ui.codePage > 1) { Text("قبلی") }
            Text("صفحه ${faNum(ui.codePage)} از ${faNum(ui.totalPages)}", style = MaterialTheme.typography.labelMedium)
            TextButton(onClick = { vm.setCodePage(ui.codePage + 1) }, enabled = ui.codePage < ui.totalPages) { Text("بعدی") }
        }
        when {
            ui.codesLoading && ui.codes.isEmpty() -> LoadingBox()
            ui.codes.isEmpty() -> EmptyState(Icons.Default.ConfirmationNumber, "کدی در این فهرست نیست")
            else -> LazyColumn(Modifier.fillMaxWidth(), state = key(ui.codePage) { rememberLazyListState() }) {
                val content = CodesPanelItemContent(ui.codes, codeDigits, ui, vm, isOwner, currentUserId)
                items(
                    count = ui.codes.size,
                    key = CodesPanelItemKey({ it.id }, ui.codes),
                    contentType = CodesPanelItemContentType(CodesPanelNullContentType, ui.codes),
                ) { content(this, it) }
            }
        }
    }
}

/** One code: number, status, buyer and mobile; cancel chip for a reservation, release chip in release mode. */
@Composable
internal fun CodeRow(c: RaffleCode, codeDigits: Int, state: RaffleDetailUiState, model: RaffleDetailViewModel, own: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(faCode(c.number, codeDigits), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.width(64.dp))
        Column(Modifier.weight(1f)) {
            when (c.status) {
                CodeStatus.Free -> Text("آزاد", color = Color(0xFF0E9F6E), style = MaterialTheme.typography.bodySmall)
                CodeStatus.Reserved -> Text("در حال رزرو", color = Color(0xFFB45309), style = MaterialTheme.typography.bodySmall)
                CodeStatus.Sold -> {
                    Text(c.buyerDisplayName ?: c.buyerName ?: "—", style = MaterialTheme.typography.bodyMedium)
                    if (!c.buyerMobile.isNullOrBlank()) {
                        Text(
                            maskMobile(c.buyerMobile, state.showFullPhone || c.id in state.revealedPhones),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.clickable { model.togglePhone(c.id) },
                        )
                    }
                    c.sellerName?.let { Text("فروشنده: $it", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
        if (c.status == CodeStatus.Reserved && !state.openedFromOfflineSnapshot) {
            Surface(
                onClick = { model.askCancelReservation(c) },
                shape = RoundedCornerShape(50),
                color = Color(0xFFB45309).copy(alpha = 0.12f),
                content = ComposableSingletons.CancelReservationChipLabel,
            )
        }
        if (c.status == CodeStatus.Sold && state.releaseMode && own) {
            Surface(
                onClick = { model.askRelease(c) },
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.errorContainer,
                content = ComposableSingletons.ReleaseChipLabel,
            )
        }
    }
}
