/*
 * Draws the admin billing screen as four tabs (packages, purchases, invoices, settings) over one
 * AdminBillingViewModel, whose ui state decides what every tab, sheet and dialog shows. Each sheet
 * or confirmation dialog is opened by a field of that state, either a flag or a target object.
 * Buttons set that field through viewModel.update { copy(...) }, and dismissing sets it back to
 * false or null. Sheets keep their form fields in remembered MutableState and check the required
 * ones on submit. They then set busy, clear error and launch a suspend helper in a remembered
 * coroutine scope, handing it those states. PurchaseCard and InvoiceCard only render and call
 * back, and the tabs wire those callbacks to the view model.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faDate
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.data.model.CoinPurchase
import ir.sellalor.android.data.model.Invoice
import ir.sellalor.android.data.model.Organization
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.ErrorText
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.SegmentedTabs
import kotlinx.coroutines.launch

/** The amber of warnings and coin amounts in the admin screens. */
val AmberC = Color(0xFFB45309)

/**
 * The green of the "Paid" status and of active packages, paired with AmberC for pending rows.
 */
internal val Green = Color(0xFF0E9F6E)

/** The billing ViewModel of the current screen's owner: one instance for the Orgs and Billing tabs. */
@Composable
fun adminBillingViewModel(): AdminBillingViewModel =
    viewModel(factory = viewModelFactory { initializer { AdminBillingViewModel(AdminApi) } })

/** Admin billing: coin packages, online purchases, invoices and the platform settings. */
@Composable
fun AdminBillingScreen(viewModel: AdminBillingViewModel = adminBillingViewModel()) {
    // Collected with lifecycle awareness, so the flow is read only while the screen is at least
    // started. Each new ui value recomposes the tabs and any open sheet or dialog below.
    val ui by viewModel.ui.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(12.dp))
        // Every BillingTab entry becomes one tab, in declaration order. The highlighted tab is
        // read back from ui.tab, so a tap only shows as selected once selectTab has changed the
        // state.
        SegmentedTabs(BillingTab.entries.map { it to it.label }, ui.tab, viewModel::selectTab)
        Spacer(Modifier.height(12.dp))
        // Kotlin requires this when over an enum to be exhaustive, so a new BillingTab entry needs
        // its own branch here.
        when (ui.tab) {
            BillingTab.Packages -> PackagesTab(ui, viewModel)
            BillingTab.Purchases -> PurchasesTab(ui, viewModel)
            BillingTab.Invoices -> InvoicesTab(ui, viewModel)
            BillingTab.Settings -> SettingsTab(ui, viewModel)
        }
    }

    // The sheets and preview sit outside the tab switch. Each stays shown while its flag or target
    // is set, whichever tab is selected.
    if (ui.packageSheetOpen) PackageSheet(ui.editingPackage, ui.orgs, viewModel)
    // The invoice sheet gets the current invoice filter so it can start with that organization
    // chosen.
    if (ui.createInvoiceOpen) CreateInvoiceSheet(ui.orgs, ui.invoiceFilterOrg, viewModel)
    ui.previewInvoice?.let { InvoicePreviewSheet(it, viewModel) }

    // Shown while deletePackageTarget is non-null. Dismissing clears it, but confirming only calls
    // deletePackage(p), so the dialog stays up until the state's target becomes null.
    ui.deletePackageTarget?.let { p ->
        AlertDialog(
            onDismissRequest = { viewModel.update { copy(deletePackageTarget = null) } },
            title = AdminBillingScreenSingletons.deletePackageTitle,
            text = { Text("«${p.title}» حذف می‌شود.") },
            confirmButton = {
                TextButton(onClick = { viewModel.deletePackage(p) }, content = AdminBillingScreenSingletons.deleteLabel)
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.update { copy(deletePackageTarget = null) } },
                    content = AdminBillingScreenSingletons.deletePackageDismissLabel,
                )
            },
        )
    }
    // Asks before crediting a purchase's coins and bonus tickets without gateway confirmation. A
    // purchase with no organization name shows "—". The confirm handler is built from the view
    // model alone, not from p.
    ui.forceTarget?.let { p ->
        AlertDialog(
            onDismissRequest = { viewModel.update { copy(forceTarget = null) } },
            title = AdminBillingScreenSingletons.forceConfirmTitle,
            text = {
                Text(
                    "بدون تأیید درگاه، ${faNum(p.coins)} سکه و ${faNum(p.bonusTickets)} تیکت به کیف پول " +
                        "«${p.organizationName ?: "—"}» اضافه می‌شود.",
                )
            },
            confirmButton = {
                TextButton(onClick = ForceConfirmPurchaseRef(viewModel), content = AdminBillingScreenSingletons.forceConfirmLabel)
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.update { copy(forceTarget = null) } },
                    content = AdminBillingScreenSingletons.forceConfirmDismissLabel,
                )
            },
        )
    }
    // One dialog serves both invoice actions. a.confirm picks the texts: true credits the
    // invoice's coins and tickets to the organization, and false voids the invoice by its number.
    ui.invoiceAction?.let { a ->
        AlertDialog(
            onDismissRequest = { viewModel.update { copy(invoiceAction = null) } },
            title = { Text(if (a.confirm) "تأیید واریز فاکتور؟" else "ابطال فاکتور؟") },
            text = {
                Text(
                    if (a.confirm) "${faNum(a.invoice.coins)} سکه و ${faNum(a.invoice.bonusTickets)} تیکت به کیف پول «${a.invoice.organizationName}» اضافه می‌شود."
                    else "فاکتور ${fa(a.invoice.invoiceNumber)} باطل می‌شود.",
                )
            },
            confirmButton = {
                TextButton(onClick = RunInvoiceActionRef(viewModel)) {
                    // Both actions use the error colour for their confirm label.
                    Text(if (a.confirm) "تأیید واریز" else "ابطال فاکتور", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.update { copy(invoiceAction = null) } },
                    content = AdminBillingScreenSingletons.invoiceActionDismissLabel,
                )
            },
        )
    }
}

// ===== Tabs =====

@Composable
private fun PackagesTab(ui: AdminBillingUiState, viewModel: AdminBillingViewModel) {
    // Clearing editingPackage opens PackageSheet in create mode with empty fields. The sheet's
    // field defaults come from editing, which is then null.
    AppButton(
        "بسته‌ی جدید",
        onClick = { viewModel.update { copy(packageSheetOpen = true, editingPackage = null) } },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Filled.Add,
    )
    Spacer(Modifier.height(12.dp))
    // The spinner only replaces an empty list. During a reload the old rows stay visible: with 5
    // packages loaded and packagesLoading true, the list is still drawn.
    when {
        ui.packagesLoading && ui.packages.isEmpty() -> LoadingBox()
        ui.packages.isEmpty() -> EmptyState(Icons.Filled.Paid, "بسته‌ای تعریف نشده")
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The item content is built once per LazyColumn content pass and reused for every
            // index. Keys come from package ids, so rows keep their state when the list is
            // reordered. Compose rejects duplicate keys, so ids must be unique.
            val packageItem = PackagesTabItemContent(ui.packages, viewModel)
            items(
                ui.packages.size,
                key = PackagesTabKey({ it.id }, ui.packages),
                contentType = PackagesTabContentType(PackagesTabNoContentType, ui.packages),
            ) { packageItem(this, it) }
            item(content = AdminBillingScreenSingletons.packagesListEndSpacer)
        }
    }
}

/**
 * Lists coin purchases, optionally narrowed to one organization by ui.purchaseFilterOrg.
 */
@Composable
private fun PurchasesTab(ui: AdminBillingUiState, viewModel: AdminBillingViewModel) {
    // LaunchedEffect(Unit) calls ensureOrgs once each time the filter bar enters composition, so
    // the filtered organization's name can be found. Until the organizations arrive, the lookup
    // gives null and the bar shows "—".
    ui.purchaseFilterOrg?.let { id ->
        LaunchedEffect(Unit) { viewModel.ensureOrgs() }
        // Clearing passes null to setPurchaseFilter, which removes the bar on the next state.
        FilterBar(ui.orgs.firstOrNull { it.id == id }?.name) { viewModel.setPurchaseFilter(null) }
    }
    when {
        // As with packages, the spinner shows only while loading with no rows yet.
        ui.purchasesLoading && ui.purchases.isEmpty() -> LoadingBox()
        ui.purchases.isEmpty() -> EmptyState(Icons.Filled.ShoppingCart, "خریدی ثبت نشده")
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Rows are keyed by purchase id, and the same uniqueness rule holds.
            items(
                ui.purchases.size,
                key = PurchasesTabKey({ it.id }, ui.purchases),
                contentType = PurchasesTabContentType(PurchasesTabNoContentType, ui.purchases),
            ) { i ->
                val p = ui.purchases[i]
                // verifying is true only for the row whose id equals ui.verifyingId, so at most
                // one card shows the gateway-check spinner. The callbacks are built with this
                // row's purchase p.
                PurchaseCard(
                    p,
                    verifying = ui.verifyingId == p.id,
                    onVerify = PurchaseVerifyAction(viewModel, p),
                    onFilter = PurchaseFilterAction(viewModel, p),
                    onCredit = PurchaseCreditAction(viewModel, p),
                )
            }
            item(content = AdminBillingScreenSingletons.purchasesListEndSpacer)
        }
    }
}

/**
 * Lists invoices with the same filter bar and loading rules as the purchases tab, plus a button
 * that opens the invoice sheet.
 */
@Composable
private fun InvoicesTab(ui: AdminBillingUiState, viewModel: AdminBillingViewModel) {
    // Same pattern as the purchases filter: the organization name is resolved from ui.orgs after
    // ensureOrgs, and "—" shows until it is found.
    ui.invoiceFilterOrg?.let { id ->
        LaunchedEffect(Unit) { viewModel.ensureOrgs() }
        FilterBar(ui.orgs.firstOrNull { it.id == id }?.name) { viewModel.setInvoiceFilter(null) }
    }
    // Only raises the flag. CreateInvoiceSheet receives ui.invoiceFilterOrg and preselects that
    // organization.
    AppButton(
        "صدور فاکتور",
        onClick = { viewModel.update { copy(createInvoiceOpen = true) } },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Filled.Add,
    )
    Spacer(Modifier.height(12.dp))
    when {
        ui.invoicesLoading && ui.invoices.isEmpty() -> LoadingBox()
        ui.invoices.isEmpty() -> EmptyState(Icons.Filled.Receipt, "فاکتوری صادر نشده")
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val invoiceItem = InvoicesTabItemContent(ui.invoices, viewModel)
            // The key lambda reads ui.invoices at call time, so invoice ids must be unique within
            // the list.
            items(ui.invoices.size, key = { ui.invoices[it].id }) { invoiceItem(this, it) }
            item(content = AdminBillingScreenSingletons.invoicesListEndSpacer)
        }
    }
}

/**
 * Edits the platform settings. The fields start from the loaded settings and are sent together on
 * save.
 */
@Composable
private fun SettingsTab(ui: AdminBillingUiState, viewModel: AdminBillingViewModel) {
    // The early return keeps the remembered field states below from being created before settings
    // are loaded, so they start from the loaded values.
    if (!ui.settingsLoaded) {
        LoadingBox()
        return
    }
    val s = ui.settings
    // remember(s) rebuilds each field whenever the settings value changes by equality, for example
    // after a reload, which discards unsaved edits. Null settings give empty strings.
    val initialCoins = remember(s) { mutableStateOf(s?.initialCoins?.toString().orEmpty()) }
    val initialTickets = remember(s) { mutableStateOf(s?.initialTickets?.toString().orEmpty()) }
    val bonusPercent = remember(s) { mutableStateOf(s?.ticketBonusPercent?.toString().orEmpty()) }
    val support = remember(s) { mutableStateOf(s?.supportContact.orEmpty()) }
    // busy and error are not keyed on s, so they survive a settings reload.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Scrolls so the note, three number fields, the text field and the button stay reachable on
    // short screens.
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "سکه و تیکت اولیه به کسب‌وکارهایی داده می‌شود که از این پس ساخته شوند.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // NumberField keeps only digits, so these values are empty or non-negative digit strings.
        NumberField(initialCoins, "سکه‌ی اولیه‌ی کسب‌وکار جدید")
        NumberField(initialTickets, "تیکت اولیه‌ی کسب‌وکار جدید")
        NumberField(bonusPercent, "درصد تیکت هدیه")
        // The support contact is free text and is not filtered to digits.
        AppTextField(support.value, { support.value = it }, label = "راه ارتباط با پشتیبانی", ltr = true)
        ErrorText(error.value)
        // busy is set and error cleared here, then both are handed to saveBillingSettings with the
        // field states. Nothing in this composable sets busy back. The scope is cancelled if the
        // tab leaves composition, which also cancels a running save.
        AppButton(
            "ذخیره تنظیمات",
            onClick = {
                busy.value = true
                error.value = null
                scope.launch { saveBillingSettings(viewModel, initialCoins, initialTickets, bonusPercent, support, busy, error) }
            },
            modifier = Modifier.fillMaxWidth(),
            loading = busy.value,
        )
        Spacer(Modifier.height(16.dp))
    }
}

// ===== Cards =====

@Composable
internal fun PackageCard(p: CoinPackage, viewModel: AdminBillingViewModel) {
    // Shows one package with edit, enable-toggle and delete actions. Edit and delete go through
    // viewModel.update, while the toggle calls the view model directly with no confirmation.
    AdminCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // An active package gets the green chip, and an inactive one the muted
            // onSurfaceVariant colour.
            StatusChip(if (p.isActive) "فعال" else "غیرفعال", if (p.isActive) Green else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A package with no organization name shows the global label, the same text that OrgPicker
        // in PackageSheet uses as its prompt.
        Text(
            p.organizationName ?: "سراسری",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            AdminBillingScreenSingletons.coinsIcon()
            Text("${faNum(p.coins)} سکه", style = MaterialTheme.typography.bodyMedium)
            // The bonus icon and text appear only when bonusTickets is above zero. Zero or
            // negative counts show coins alone.
            if (p.bonusTickets > 0) {
                AdminBillingScreenSingletons.bonusTicketIcon()
                Text("${faNum(p.bonusTickets)} تیکت هدیه", style = MaterialTheme.typography.bodyMedium)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${faNum(p.priceToman)} تومان", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            // The struck-through compare-at price appears only when compareAtPriceToman is
            // non-null. It is drawn even if it is not higher than the price.
            p.compareAtPriceToman?.let {
                Text(
                    "${faNum(it)} تومان",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Setting editingPackage = p opens PackageSheet with its fields filled from p.
            AppButton(
                "ویرایش",
                onClick = { viewModel.update { copy(packageSheetOpen = true, editingPackage = p) } },
                modifier = Modifier.weight(1f),
                outlined = true,
            )
            AppButton(
                if (p.isActive) "غیرفعال‌سازی" else "فعال‌سازی",
                onClick = { viewModel.togglePackage(p) },
                modifier = Modifier.weight(1f),
                outlined = true,
            )
            // Delete only sets the target, and the confirmation dialog in AdminBillingScreen does
            // the rest.
            AppButton(
                "حذف",
                onClick = { viewModel.update { copy(deletePackageTarget = p) } },
                modifier = Modifier.weight(1f),
                outlined = true,
            )
        }
    }
}

/**
 * Renders one purchase. All actions are passed in as callbacks, so the card holds no state of its
 * own.
 */
@Composable
private fun PurchaseCard(
    p: CoinPurchase,
    verifying: Boolean,
    onVerify: () -> Unit,
    onFilter: () -> Unit,
    onCredit: () -> Unit,
) {
    AdminCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.packageTitle, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            StatusChip(statusLabel(p.status), statusColor(p.status))
        }
        // Tapping the organization name calls onFilter, which narrows the list to that
        // organization.
        OrgLink(p.organizationName ?: "—", onFilter)
        Text(
            "${faNum(p.coins)} سکه + ${faNum(p.bonusTickets)} تیکت — ${faNum(p.amountToman)} تومان",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "${fa(p.purchaseNumber)} — ${p.creationDate.faDate()}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Gateway check and manual credit are offered only when status is exactly "Pending". The
        // comparison is case-sensitive.
        if (p.status == "Pending") {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // loading = verifying puts the spinner on this card's gateway-check button only.
                AppButton("استعلام از درگاه", onClick = onVerify, modifier = Modifier.weight(1f), loading = verifying, outlined = true)
                AppButton("شارژ دستی", onClick = onCredit, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Renders one invoice. The preview button is always shown, and each action is a callback.
 */
@Composable
internal fun InvoiceCard(
    inv: Invoice,
    onPreview: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onFilterOrg: () -> Unit,
) {
    AdminCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "فاکتور ${fa(inv.invoiceNumber)}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            StatusChip(statusLabel(inv.status), statusColor(inv.status))
        }
        // organizationName is used without a fallback, unlike PurchaseCard's "—".
        OrgLink(inv.organizationName, onFilterOrg)
        Text(
            "${faNum(inv.amountToman)} تومان — ${faNum(inv.coins)} سکه + ${faNum(inv.bonusTickets)} تیکت",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The note line appears only when the invoice has one.
        inv.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Text(inv.creationDate.faDate(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AppButton("پیش‌نمایش", onClick = onPreview, modifier = Modifier.weight(1f), outlined = true)
            // Only a pending invoice can still be paid or cancelled.
            if (inv.status == "Pending") {
                AppButton("تأیید واریز", onClick = onConfirm, modifier = Modifier.weight(1f))
                AppButton("ابطال", onClick = onCancel, modifier = Modifier.weight(1f), outlined = true)
            }
        }
    }
}

/**
 * The shared shell of all admin cards: a full-width rounded card on the surface colour with 14dp
 * padding.
 */
@Composable
private fun AdminCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // A Column wraps the content so the card's children stack vertically.
        Column(Modifier.padding(14.dp)) { content() }
    }
}

/**
 * A pill-shaped label. RoundedCornerShape(50) is 50 percent of the height, and the background is
 * the same colour at 12 percent alpha.
 */
@Composable
private fun StatusChip(text: String, color: Color) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = color,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** The organization's name; a tap shows only that organization's rows. */
@Composable
private fun OrgLink(name: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area includes the 2dp vertical padding.
    Text(
        name,
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 2.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Shows which organization the list is narrowed to, with a button that clears it. A null name
 * shows "—".
 */
@Composable
private fun FilterBar(orgName: String?, onClear: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "فقط «${orgName ?: "—"}»",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
        )
        TextButton(onClick = onClear) { Text("نمایش همه") }
    }
}

/**
 * Maps the three known statuses, shared by purchases and invoices, to labels. Any other value is
 * shown unchanged.
 */
private fun statusLabel(status: String): String = when (status) {
    "Pending" -> "در انتظار پرداخت"
    "Paid" -> "پرداخت‌شده"
    "Cancelled" -> "باطل‌شده"
    else -> status
}

/**
 * A composable because it reads MaterialTheme. "Cancelled" and any unknown status both get the
 * muted onSurfaceVariant colour.
 */
@Composable
private fun statusColor(status: String): Color = when (status) {
    "Pending" -> AmberC
    "Paid" -> Green
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

// ===== Sheets =====

/** A digits-only field, for counts, prices and percents. */
@Composable
private fun NumberField(state: MutableState<String>, label: String) {
    // Input passes through toEnDigits before non-digits are dropped, and is then cut to 12
    // characters. That length fits a Long but not an Int: "3000000000" in a coins field fails
    // toIntOrNull, so the sheet shows its required-fields error.
    AppTextField(
        state.value,
        { state.value = it.toEnDigits().filter { c -> c.isDigit() }.take(12) },
        label = label,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        ltr = true,
    )
}

/** Picks an organization; [noneItem], when given, is the menu item that picks none. */
@Composable
private fun OrgPicker(
    orgs: List<Organization>,
    orgId: MutableState<Long?>,
    prompt: String,
    noneItem: (@Composable () -> Unit)? = null,
) {
    // Whether the dropdown is open; local to this picker.
    var open by remember { mutableStateOf(false) }
    Column {
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { open = true },
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // Shows the selected organization's name, or the prompt when nothing is selected or
            // the id is not in orgs, for example before ensureOrgs has loaded them.
            Text(
                orgs.firstOrNull { it.id == orgId.value }?.name ?: prompt,
                modifier = Modifier.padding(14.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Only pickers given noneItem can clear the choice. CreateInvoiceSheet passes none, so
            // there a chosen organization can only be swapped for another.
            noneItem?.let { DropdownMenuItem(text = it, onClick = { orgId.value = null; open = false }) }
            orgs.forEach { o ->
                DropdownMenuItem(text = { Text(o.name) }, onClick = { orgId.value = o.id; open = false })
            }
        }
    }
}

/**
 * Creates or edits a coin package, in edit mode when editing is non-null.
 */
@Composable
private fun PackageSheet(editing: CoinPackage?, orgs: List<Organization>, viewModel: AdminBillingViewModel) {
    // Loads organizations for the picker, once each time the sheet enters composition.
    LaunchedEffect(Unit) { viewModel.ensureOrgs() }
    // These remember calls have no keys, so fields take their values from editing only when the
    // sheet first composes. Changing editingPackage while the sheet stays open does not refill
    // them.
    val title = remember { mutableStateOf(editing?.title.orEmpty()) }
    val coins = remember { mutableStateOf(editing?.coins?.toString().orEmpty()) }
    val price = remember { mutableStateOf(editing?.priceToman?.toString().orEmpty()) }
    val compareAt = remember { mutableStateOf(editing?.compareAtPriceToman?.toString().orEmpty()) }
    // bonus and sortOrder start at "0" for a new package, while the other number fields start
    // empty.
    val bonus = remember { mutableStateOf((editing?.bonusTickets ?: 0).toString()) }
    val orgId = remember { mutableStateOf(editing?.organizationId) }
    val sortOrder = remember { mutableStateOf((editing?.sortOrder ?: 0).toString()) }
    // New packages default to active. The switch is shown only when editing, so a created package
    // is always sent as active.
    val isActive = remember { mutableStateOf(editing?.isActive ?: true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Closing clears both the flag and editingPackage, so the next "new package" does not reuse
    // the old target.
    val close = { viewModel.update { copy(packageSheetOpen = false, editingPackage = null) } }

    AppModalSheet(title = if (editing == null) "بسته‌ی جدید" else "ویرایش بسته", onClose = close) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppTextField(title.value, { title.value = it }, label = "عنوان بسته *")
            NumberField(coins, "تعداد سکه *")
            NumberField(price, "قیمت (تومان) *")
            NumberField(compareAt, "قیمت پیش از تخفیف (تومان)")
            NumberField(bonus, "تیکت هدیه")
            // The none item lets a package be set back to global, meaning no organization.
            OrgPicker(orgs, orgId, "سراسری", AdminBillingScreenSingletons.globalOrgMenuItem)
            NumberField(sortOrder, "ترتیب نمایش")
            if (editing != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("بسته فعال است", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Switch(checked = isActive.value, onCheckedChange = { isActive.value = it })
                }
            }
            ErrorText(error.value)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AppButton("انصراف", onClick = close, modifier = Modifier.weight(1f), outlined = true)
                // Only title, coins and price are checked here: title must not be blank, coins a
                // positive Int and price a positive Long. An empty compareAt, bonus or sortOrder
                // is not rejected here and goes to SavePackageAction as state.
                AppButton(
                    if (editing == null) "ایجاد بسته" else "ذخیره تغییرات",
                    onClick = {
                        val c = coins.value.toIntOrNull()
                        val pr = price.value.toLongOrNull()
                        if (title.value.isBlank() || c == null || c <= 0 || pr == null || pr <= 0) {
                            error.value = "عنوان، تعداد سکه و قیمت الزامی است"; return@AppButton
                        }
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // SavePackageAction gets the parsed coins and price, a lambda that
                            // closes the sheet and reloads packages, and the raw field states with
                            // busy and error.
                            SavePackageAction(
                                editing, c, pr, { close(); viewModel.loadPackages() },
                                compareAt, title, bonus, orgId, sortOrder, isActive, busy, error,
                            ).run()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    loading = busy.value,
                )
            }
        }
    }
}

/**
 * Issues an invoice for one organization, starting with the filtered organization if there is one.
 */
@Composable
private fun CreateInvoiceSheet(orgs: List<Organization>, filterOrg: Long?, viewModel: AdminBillingViewModel) {
    LaunchedEffect(Unit) { viewModel.ensureOrgs() }
    // The organization the list is filtered to is the likely one.
    val orgId = remember { mutableStateOf(filterOrg) }
    // All fields start empty. Only the organization, amount and coins are required.
    val amount = remember { mutableStateOf("") }
    val coins = remember { mutableStateOf("") }
    val bonus = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val close = { viewModel.update { copy(createInvoiceOpen = false) } }

    AppModalSheet(title = "صدور فاکتور", onClose = close) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OrgPicker(orgs, orgId, "انتخاب کسب‌وکار *")
            NumberField(amount, "مبلغ (تومان) *")
            NumberField(coins, "تعداد سکه *")
            NumberField(bonus, "تیکت هدیه")
            // The note is the only multi-line field and is not filtered.
            AppTextField(note.value, { note.value = it }, label = "یادداشت", singleLine = false, minLines = 2)
            ErrorText(error.value)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AppButton("انصراف", onClick = close, modifier = Modifier.weight(1f), outlined = true)
                // Requires a chosen organization, a positive Long amount and a positive Int coin
                // count. bonus and note go through unchecked.
                AppButton(
                    "صدور",
                    onClick = {
                        val a = amount.value.toLongOrNull()
                        val c = coins.value.toIntOrNull()
                        if (orgId.value == null || a == null || a <= 0 || c == null || c <= 0) {
                            error.value = "کسب‌وکار، مبلغ و تعداد سکه الزامی است"; return@AppButton
                        }
                        busy.value = true
                        error.value = null
                        scope.launch { submitInvoice(a, c, { close(); viewModel.loadInvoices() }, orgId, bonus, note, busy, error) }
                    },
                    modifier = Modifier.weight(1f),
                    loading = busy.value,
                )
            }
        }
    }
}

/** The invoice as an image-ready card, recorded in a GraphicsLayer so it can be shared. */
@Composable
private fun InvoicePreviewSheet(inv: Invoice, viewModel: AdminBillingViewModel) {
    // sharing turns the share button into a spinner and is handed to sharePreviewInvoice along
    // with the layer.
    val context = LocalContext.current
    val layer = rememberGraphicsLayer()
    val sharing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AppModalSheet(title = "پیش‌نمایش فاکتور", onClose = { viewModel.update { copy(previewInvoice = null) } }) {
        Surface(
            modifier = Modifier.fillMaxWidth().drawWithContent {
                layer.record { this@drawWithContent.drawContent() }
                drawLayer(layer)
            },
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The invoice's fields are shown in a fixed order. The note row appears only when a
            // note exists.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("فاکتور خرید سکه", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                PreviewRow("شماره", fa(inv.invoiceNumber))
                PreviewRow("کسب‌وکار", inv.organizationName)
                PreviewRow("تاریخ", inv.creationDate.faDate())
                PreviewRow("سکه", faNum(inv.coins))
                PreviewRow("تیکت هدیه", faNum(inv.bonusTickets))
                PreviewRow("مبلغ", "${faNum(inv.amountToman)} تومان")
                PreviewRow("وضعیت", statusLabel(inv.status))
                inv.note?.let { PreviewRow("یادداشت", it) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The button reads the same layer the card records into on every draw. Sharing is launched
        // in this sheet's scope, so it is cancelled if the sheet closes.
        AppButton(
            "اشتراک تصویر",
            onClick = {
                sharing.value = true
                scope.launch { sharePreviewInvoice(context, layer, inv, sharing) }
            },
            modifier = Modifier.fillMaxWidth(),
            loading = sharing.value,
            icon = Icons.Filled.Share,
        )
    }
}

/**
 * weight(1f) on the label pushes the value to the row's far end.
 */
@Composable
private fun PreviewRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
