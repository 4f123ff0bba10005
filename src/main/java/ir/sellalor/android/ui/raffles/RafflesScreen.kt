package ir.sellalor.android.ui.raffles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.sellalor.android.data.auth.Session
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.LoadingBox

/**
 * The Raffles tab: the raffles of the chosen view mode, then the raffles saved on this phone,
 * which open offline. [onBuyCoins] opens the owner's coin packages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RafflesScreen(
    session: Session,
    onOpenRaffle: (Raffle) -> Unit,
    onOpenOfflineRaffle: (Raffle) -> Unit,
    onBuyCoins: () -> Unit,
) {
    val vm: RafflesViewModel = viewModel(
        factory = viewModelFactory { initializer { RafflesViewModel(RaffleApi, session.isOwner) } }
    )
    val ui by vm.ui.collectAsStateWithLifecycle()
    val saved = vm.savedOffline.collectAsStateWithLifecycle()
    val creating = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Raffle?>(null) }
    val confirmDelete = remember { mutableStateOf<Raffle?>(null) }
    val confirmLock = remember { mutableStateOf<Raffle?>(null) }
    val confirmUnlock = remember { mutableStateOf<Raffle?>(null) }

    LifecycleResumeEffect(vm) {
        vm.onResume()
        OnPauseOrDispose(this)
    }

    Scaffold(
        floatingActionButton = {
            if (vm.isOwner()) {
                FloatingActionButton(onClick = { creating.value = true }, content = ComposableSingletons.addIconLambda)
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("دوره‌ها", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (vm.isOwner()) TextButton(onClick = onBuyCoins, content = ComposableSingletons.buyButtonLambda)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RaffleViewMode.entries.forEach { mode ->
                    FilterChip(
                        selected = ui.viewMode == mode,
                        onClick = { vm.setViewMode(mode) },
                        label = { Text(mode.label) },
                    )
                }
            }
            PullToRefreshBox(
                isRefreshing = ui.isRefreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (ui.raffles.isEmpty()) {
                        item {
                            if (ui.isLoading) LoadingBox()
                            else EmptyState(Icons.AutoMirrored.Filled.List, "دوره‌ای در این فهرست نیست")
                        }
                    }
                    val raffleItem = RaffleItemContent(
                        ui.raffles, vm, session.account.id, onOpenRaffle, saved,
                        editing, confirmDelete, confirmLock, confirmUnlock,
                    )
                    items(
                        ui.raffles.size,
                        contentType = RaffleItemsContentTypeMapper(RaffleNullContentType, ui.raffles),
                    ) { raffleItem(this, it) }
                    val offline = saved.value
                    if (offline.isEmpty()) {
                        item(content = ComposableSingletons.noSavedSpacerLambda)
                    } else {
                        item { Column(Modifier.padding(top = 12.dp)) { ComposableSingletons.copyInfoLambda(this@item) } }
                        val offlineItem = OfflineItemContent(offline, onOpenOfflineRaffle)
                        items(
                            offline.size,
                            contentType = OfflineItemsContentTypeMapper(OfflineNullContentType, offline),
                        ) { offlineItem(this, it) }
                        item(content = ComposableSingletons.savedListSpacerLambda)
                    }
                }
            }
        }
    }

    if (creating.value || editing.value != null) {
        RaffleFormSheet(
            raffle = editing.value,
            botEnabled = session.membership?.botEnabled == true,
            vm = vm,
            onClose = { creating.value = false; editing.value = null },
        )
    }

    confirmDelete.value?.let { raffle ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = ComposableSingletons.deleteConfirmLambda,
            text = { Text("«${raffle.name}» با همهٔ کدها و خریدهایش برای همیشه پاک می‌شود.") },
            confirmButton = {
                TextButton(
                    onClick = { confirmDelete.value = null; vm.permanentDelete(raffle.id) },
                    content = ComposableSingletons.deleteForeverLambda,
                )
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }, content = ComposableSingletons.deleteCancelLambda) },
        )
    }

    confirmLock.value?.let { raffle ->
        AlertDialog(
            onDismissRequest = { confirmLock.value = null },
            title = { Text("بستن «${raffle.name}»؟") },
            text = ComposableSingletons.closeRaffleInfoLambda,
            confirmButton = {
                TextButton(
                    onClick = { confirmLock.value = null; vm.lockDraw(raffle.id) },
                    content = ComposableSingletons.closeRaffleLambda,
                )
            },
            dismissButton = { TextButton(onClick = { confirmLock.value = null }, content = ComposableSingletons.lockCancelLambda) },
        )
    }

    confirmUnlock.value?.let { raffle ->
        AlertDialog(
            onDismissRequest = { confirmUnlock.value = null },
            title = { Text("باز کردن «${raffle.name}»؟") },
            text = ComposableSingletons.reopenRaffleInfoLambda,
            confirmButton = {
                TextButton(
                    onClick = { confirmUnlock.value = null; vm.unlockDraw(raffle.id) },
                    content = ComposableSingletons.reopenRaffleLambda,
                )
            },
            dismissButton = { TextButton(onClick = { confirmUnlock.value = null }, content = ComposableSingletons.unlockCancelLambda) },
        )
    }
}
