/*
 * Builds the signed-in shell. visibleTabs picks the tabs allowed by the session's roles, or only
 * Raffles offline. MainScreen keeps the chosen tab in saveable state and hosts that tab's screen
 * in a Scaffold with a bottom bar, and for online staff it shows the wallet balance in the top bar
 * and in a dialog. Two buses can switch tabs from outside: OpenTabBus from a notification and
 * SmsImportBus from shared text. ProfileSection shows the account and asks for confirmation before
 * launching logout or leaving the business.
 */
package ir.sellalor.android.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import ir.sellalor.android.Routes
import ir.sellalor.android.core.notify.OpenTabBus
import ir.sellalor.android.core.sms.SmsImportBus
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faMobile
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.ltr
import ir.sellalor.android.data.auth.AuthRepository
import ir.sellalor.android.data.auth.Session
import ir.sellalor.android.data.org.WalletStore
import ir.sellalor.android.ui.admin.AdminBillingScreen
import ir.sellalor.android.ui.admin.AdminOrgsScreen
import ir.sellalor.android.ui.admin.adminBillingViewModel
import ir.sellalor.android.ui.autobuy.AutoBuyScreen
import ir.sellalor.android.ui.common.CallIconButton
import ir.sellalor.android.ui.org.OrgSettingsScreen
import ir.sellalor.android.ui.purchases.MyPurchasesScreen
import ir.sellalor.android.ui.transactions.TransactionsScreen
import ir.sellalor.android.ui.raffles.RafflesScreen
import kotlinx.coroutines.launch

/** Tabs [session] may see, in [MainTab] order; offline only the saved raffles are reachable. */
private fun visibleTabs(session: Session, offline: Boolean): List<MainTab> = MainTab.entries.filter { tab ->
    if (offline) return@filter tab == MainTab.Raffles
    // The when is the lambda's value and has no else, so a new MainTab entry will not compile
    // until it gets a rule here.
    when (tab) {
        MainTab.Raffles, MainTab.Transactions -> session.isStaff
        // Comparing with true makes a null membership count as hidden, the same as botEnabled
        // being false.
        MainTab.AutoBuy -> session.membership?.botEnabled == true
        MainTab.OrgSettings -> session.isOwner
        MainTab.Orgs, MainTab.Billing -> session.isAdmin
        // MyCodes is the opposite of the staff tabs: an account with isStaff false gets MyCodes,
        // and a staff account gets Raffles and Transactions instead.
        MainTab.MyCodes -> !session.isStaff
        MainTab.Profile -> true
    }
}

/**
 * The signed-in home: one tab per role of [session], the business wallet for staff and the
 * profile. [offline] = entered from the saved session without a server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(session: Session, authRepository: AuthRepository, offline: Boolean = false, onNavigate: (String) -> Unit = {}) {
    // The list is never empty: offline it is exactly Raffles, and online Profile always passes the
    // filter. Because of this, tabs.first() below always has an element.
    val tabs = visibleTabs(session, offline)
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation.
    // An enum value can be saved without a custom saver.
    var selected by rememberSaveable { mutableStateOf(tabs.first()) }
    // A tab that is no longer shown (e.g. after leaving the business) falls back to the first one.
    val tab = selected.takeIf { it in tabs } ?: tabs.first()
    // This scope outlives single recompositions and is used to launch the wallet refresh on
    // resume.
    val scope = rememberCoroutineScope()
    // Reads the shared wallet flow. The value is null until it loads, and both the balance text
    // and the dialog wait for a non-null value.
    val wallet by WalletStore.wallet.collectAsState()
    var walletOpen by remember { mutableStateOf(false) }
    // Gates the wallet refresh, the contacts button and the wallet button: staff who entered
    // offline get none of them.
    val staffOnline = session.isStaff && !offline

    // A notification's open_tab names the tab to show.
    val openTab by OpenTabBus.tab.collectAsState()
    // Keyed on openTab, so the effect reruns for each new name. For example, "billing" matches
    // Billing regardless of case but is ignored when Billing is not in tabs. consume() is called
    // in both cases, so a request is handled once.
    LaunchedEffect(openTab) {
        val name = openTab ?: return@LaunchedEffect
        MainTab.entries.firstOrNull { it.name.equals(name, ignoreCase = true) && it in tabs }?.let { selected = it }
        OpenTabBus.consume()
    }
    // Shared text goes to Transactions, which opens its import sheet and consumes it.
    val sharedText by SmsImportBus.pending.collectAsState()
    // Also keyed on tabs, so text that arrives before Transactions is visible still switches tabs
    // once the tabs change. This only selects the tab; handling the pending text is left to
    // Transactions.
    LaunchedEffect(sharedText, tabs) {
        if (sharedText != null && MainTab.Transactions in tabs) selected = MainTab.Transactions
    }

    if (staffOnline) {
        // Runs on every resume, so returning from another screen or app refreshes the wallet.
        // Keying on the organization id restarts the effect when the business changes.
        LifecycleResumeEffect(session.membership?.organizationId) {
            scope.launch { refreshWallet() }
            PauseOrDisposeEffectResult(this)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The title falls back from the business name to the account name, and
                        // then to an empty string.
                        Text(session.membership?.organizationName ?: session.account.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
                        if (offline) {
                            Text(
                                "حالت آفلاین؛ فقط دوره‌های ذخیره‌شده",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                },
                actions = {
                    if (staffOnline) {
                        // Opens the contacts route through the caller's navigation callback.
                        IconButton(onClick = { onNavigate(Routes.CONTACTS) }) { Icon(Icons.Default.Contacts, contentDescription = "مخاطبین") }
                        // The balance appears beside the icon only after the wallet has loaded;
                        // before that the button shows just the icon.
                        TextButton(onClick = { walletOpen = true }) {
                            Icon(Icons.Default.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(18.dp))
                            wallet?.let {
                                Spacer(Modifier.width(6.dp))
                                Text(faNum(it.coinBalance))
                            }
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (tabs.size > 1) {
                // The bar is left out when only one tab exists, for example offline where Raffles
                // is the only tab.
                NavigationBar {
                    tabs.forEach { t ->
                        NavigationBarItem(
                            selected = t == tab,
                            onClick = { selected = t },
                            icon = { Icon(t.icon, contentDescription = t.label) },
                            label = { Text(t.label, maxLines = 1) },
                            alwaysShowLabel = false,
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Branches on tab rather than selected, so a saved selection that is no longer allowed
            // never renders a hidden tab.
            when (tab) {
                MainTab.MyCodes -> MyPurchasesScreen()
                // Raffles gets callbacks that build the online and offline raffle routes from the
                // raffle id, plus a trailing callback that switches to OrgSettings.
                MainTab.Raffles -> RafflesScreen(session, { onNavigate(Routes.raffle(it.id)) }, { onNavigate(Routes.offlineRaffle(it.id)) }) { selected = MainTab.OrgSettings }
                MainTab.Transactions -> TransactionsScreen(session.isOwner, onNavigate)
                MainTab.OrgSettings -> OrgSettingsScreen()
                MainTab.AutoBuy -> AutoBuyScreen(session.isOwner, { rid, pid -> onNavigate(Routes.raffleFactor(rid, pid)) })
                MainTab.Profile -> ProfileSection(session, authRepository)
                // One billing ViewModel for both tabs, so an organization's "invoices" reaches Billing.
                MainTab.Orgs -> adminBillingViewModel().let { billing -> AdminOrgsScreen({ billing.openInvoicesFor(it); selected = MainTab.Billing }) }
                MainTab.Billing -> AdminBillingScreen(adminBillingViewModel())
            }
        }
    }

    // The delegated state is copied into a local so the smart cast to non-null holds inside the
    // dialog lambdas.
    val w = wallet
    if (walletOpen && w != null) {
        // OrgSettings is in tabs only for owners who are online. Owners get a manage button that
        // jumps to OrgSettings plus a dismiss button; everyone else gets a single close button.
        val canManage = MainTab.OrgSettings in tabs
        AlertDialog(
            onDismissRequest = { walletOpen = false },
            title = MainScreenSingletons.walletTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    InfoRow("موجودی سکه", faNum(w.coinBalance))
                    InfoRow("تیکت اصلاح", faNum(w.correctionTicketBalance))
                    // The support row appears only when a contact exists. The number is shown with
                    // Persian digits in left-to-right order, with a call button beside it.
                    w.supportContact?.let {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the info row whatever width the call button leaves
                            // free.
                            Box(Modifier.weight(1f)) { InfoRow("پشتیبانی", ltr(fa(it))) }
                            CallIconButton(it)
                        }
                    }
                }
            },
            confirmButton = {
                if (canManage) {
                    TextButton(
                        onClick = { walletOpen = false; selected = MainTab.OrgSettings },
                        content = MainScreenSingletons.walletManageText,
                    )
                } else {
                    TextButton(onClick = { walletOpen = false }, content = MainScreenSingletons.closeTextButton)
                }
            },
            dismissButton = if (canManage) {
                { TextButton(onClick = { walletOpen = false }, content = MainScreenSingletons.dismissTextButton) }
            } else null,
        )
    }
}

/** Account and business of [session]; logout, and leaving the business for non-owner staff. */
@Composable
private fun ProfileSection(session: Session, authRepository: AuthRepository) {
    // Logout and leave run as coroutines in this scope, which is cancelled when the profile leaves
    // composition.
    val scope = rememberCoroutineScope()
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    // leaving disables the leave button from the moment it is confirmed until leaveOrganization
    // returns, which blocks a second request.
    var leaving by remember { mutableStateOf(false) }
    val membership = session.membership

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("پروفایل", style = MaterialTheme.typography.titleMedium)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A dash is shown when the account has no name.
                InfoRow("نام", session.account.name ?: "—")
                InfoRow("موبایل", faMobile(session.account.mobile))
                if (membership != null) {
                    InfoRow("کسب‌وکار", membership.organizationName ?: "—")
                    // The role comes only from isOwner, so any other member is labelled as a
                    // seller.
                    InfoRow("نقش", if (session.isOwner) "مالک" else "فروشنده")
                }
            }
        }
        // Owners get no leave button; it is offered only to staff who are not owners.
        if (session.isStaff && !session.isOwner) {
            OutlinedButton(
                onClick = { confirmLeave = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !leaving,
                content = MainScreenSingletons.leaveBusinessButtonText,
            )
        }
        OutlinedButton(
            onClick = { confirmLogout = true },
            modifier = Modifier.fillMaxWidth(),
            content = MainScreenSingletons.logoutButtonText,
        )
    }

    // The dialog closes before logout is launched, so it does not stay on screen while the call
    // runs.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            icon = MainScreenSingletons.exitIcon,
            title = MainScreenSingletons.logoutQuestion,
            text = MainScreenSingletons.logoutMessage,
            confirmButton = {
                TextButton(
                    onClick = { confirmLogout = false; scope.launch { logout(authRepository) } },
                    content = MainScreenSingletons.exitTextError,
                )
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = MainScreenSingletons.cancelTextButton) },
        )
    }
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = MainScreenSingletons.leaveBusinessQuestion,
            text = { Text("دسترسی شما به «${membership?.organizationName ?: "—"}» برداشته می‌شود.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLeave = false
                        leaving = true
                        scope.launch {
                            leaveOrganization(authRepository)
                            // Runs after leaveOrganization completes and re-enables the leave
                            // button.
                            leaving = false
                        }
                    },
                    content = MainScreenSingletons.exitTextButtonError,
                )
            },
            dismissButton = { TextButton(onClick = { confirmLeave = false }, content = MainScreenSingletons.cancelTextButtonSecond) },
        )
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The label takes the remaining width, so values line up at the row's end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}
