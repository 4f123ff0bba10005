/*
 * Renders the owner's business settings as a scrolling stack of cards, fed by
 * OrgSettingsViewModel's ui state and WalletStore's wallet. Most edits go back through vm.update
 * with a copy of the ui state, including which sheets and dialogs are open. Network actions go
 * through view model methods, or, for the add-seller, edit-name and prize-profile forms, through
 * suspend helpers that receive the forms' MutableState holders. The small accessor functions at
 * the end read and write those holders. After a successful add, edit or profile save, the screen
 * closes the form and calls vm.load.
 */
package ir.sellalor.android.ui.org

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.sellalor.android.core.util.faMobile
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.ordinalFa
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.BotSettings
import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.data.model.Member
import ir.sellalor.android.data.model.PrizeProfile
import ir.sellalor.android.data.model.PrizeProfileItem
import ir.sellalor.android.data.model.SellerStatsRow
import ir.sellalor.android.data.org.OrgApi
import ir.sellalor.android.data.org.WalletStore
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.CodePatternSettings
import ir.sellalor.android.ui.common.ErrorText
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.SegmentedTabs
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.launch

/**
 * The owner's settings tab: wallet and coin packages, members and sellers with their sales,
 * branding and receipt, prize profiles, the auto-buy bot, transactions and bank SMS, and the
 * default code patterns.
 */
@Composable
fun OrgSettingsScreen() {
    // The factory builds the view model from the OrgApi and PrizeApi objects. It runs only when no
    // instance exists yet, so recompositions reuse the same view model.
    val vm: OrgSettingsViewModel = viewModel(
        factory = viewModelFactory { initializer { OrgSettingsViewModel(OrgApi, PrizeApi) } }
    )
    val ui by vm.ui.collectAsStateWithLifecycle()
    val wallet by WalletStore.wallet.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The targets of the remove and delete confirmations live in local remember state rather than
    // the view model, so they reset when this screen leaves composition.
    var confirmRemove by remember { mutableStateOf<Member?>(null) }
    var confirmDeleteProfile by remember { mutableStateOf<PrizeProfile?>(null) }
    // rememberSaveable keeps the transactions section open or closed across configuration changes.
    var txOpen by rememberSaveable { mutableStateOf(false) }

    // Back from the payment page the wallet and the packages offered may have changed.
    LifecycleResumeEffect(vm) {
        // Runs on the first resume and every later one. The wallet refresh is launched in this
        // scope, while packages are refreshed through the view model.
        scope.launch { WalletStore.refresh() }
        vm.refreshPackages()
        orgSettingsPauseOrDisposeEffect()
    }
    // Keyed on the URL, so each new payment URL opens the browser once, after which
    // consumePaymentUrl is called. The effect reruns only when the value changes.
    LaunchedEffect(ui.paymentUrlToOpen) {
        val url = ui.paymentUrlToOpen ?: return@LaunchedEffect
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        vm.consumePaymentUrl()
    }

    // While loading, the early return shows only the spinner and skips the form and every sheet
    // and dialog below.
    if (ui.loading) {
        LoadingBox()
        return
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Falls back to a generic settings title until the organization has loaded.
        Text(ui.org?.name ?: "تنظیمات کسب‌وکار", style = MaterialTheme.typography.titleMedium)

        SettingsCard("کیف پول و خرید سکه") {
            // The balance lines are shown only once the wallet has loaded.
            wallet?.let {
                InfoLine("موجودی سکه", faNum(it.coinBalance))
                InfoLine("تیکت اصلاح", faNum(it.correctionTicketBalance))
            }
            if (ui.packages.isEmpty()) Hint("بسته‌ای برای خرید نیست")
            // Only one purchase can run at a time. While buyingPackageId is set, every buy button
            // is disabled and only the matching one shows progress. For example, with id 3 in
            // progress, package 3 gets buying true and every package gets enabled false.
            ui.packages.forEach { p ->
                PackageRow(p, buying = ui.buyingPackageId == p.id, enabled = ui.buyingPackageId == null) { vm.buyPackage(p) }
            }
        }

        SettingsCard("اپراتورها") {
            // statsBySeller is keyed by userId. A member with no entry gets null, and MemberRow
            // then skips the sales line.
            ui.members.forEach { m ->
                MemberRow(
                    m, ui.statsBySeller[m.userId],
                    onToggle = { vm.toggleMember(m) },
                    onEdit = { vm.update { it.copy(editMember = m) } },
                    onRemove = { confirmRemove = m },
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons only set flags in the ui state. The add sheet and the report sheet
                // are drawn below the Column when those flags are true.
                AppButton("افزودن اپراتور", { vm.update { it.copy(addSellerOpen = true) } }, Modifier.weight(1f), icon = Icons.Filled.PersonAdd)
                AppButton("گزارش فروش", { vm.update { it.copy(reportOpen = true) } }, Modifier.weight(1f), outlined = true, icon = Icons.Filled.BarChart)
            }
        }

        SettingsCard("برندینگ و رسید") {
            // Each keystroke is copied into the ui state. Nothing is sent until saveBranding is
            // pressed.
            AppTextField(ui.logoUrl, { v -> vm.update { it.copy(logoUrl = v) } }, "آدرس لوگو", ltr = true)
            AppTextField(ui.faviconUrl, { v -> vm.update { it.copy(faviconUrl = v) } }, "آدرس آیکن سایت", ltr = true)
            AppTextField(ui.primaryColor, { v -> vm.update { it.copy(primaryColor = v) } }, "رنگ اصلی", placeholder = "#2563EB", ltr = true)
            AppTextField(
                ui.supportPhone, { v -> vm.update { it.copy(supportPhone = v) } }, "تلفن پشتیبانی",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), ltr = true,
            )
            AppTextField(ui.receiptHeader, { v -> vm.update { it.copy(receiptHeader = v) } }, "سربرگ رسید", singleLine = false, minLines = 2)
            AppTextField(ui.receiptFooter, { v -> vm.update { it.copy(receiptFooter = v) } }, "پاورقی رسید", singleLine = false, minLines = 2)
            Text("قالب رسید", style = MaterialTheme.typography.labelMedium)
            // Each pair joins a stored key with its label; receiptTemplate holds the key, either
            // inline or vertical.
            SegmentedTabs(
                items = listOf("inline" to "پیوسته", "vertical" to "عمودی"),
                selected = ui.receiptTemplate,
                onSelect = { t -> vm.update { it.copy(receiptTemplate = t) } },
            )
            AppButton("ذخیره‌ی برندینگ", vm::saveBranding, Modifier.fillMaxWidth())
        }

        SettingsCard("پروفایل‌های جایزه") {
            if (ui.profiles.isEmpty()) Hint("هنوز پروفایلی ساخته نشده است")
            ui.profiles.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, style = MaterialTheme.typography.bodyMedium)
                        // The hint lists the profile's item titles joined with a middle dot.
                        Hint(p.items.joinToString(" · ") { it.title })
                    }
                    // Editing opens the shared profile sheet with this profile set as
                    // profileModal.
                    IconButton(onClick = { vm.update { it.copy(profileModal = p) } }) { Icon(Icons.Filled.Edit, "ویرایش پروفایل") }
                    IconButton(onClick = { confirmDeleteProfile = p }) { Icon(Icons.Filled.Delete, "حذف پروفایل") }
                }
            }
            AppButton("پروفایل جدید", { vm.update { it.copy(profileNewOpen = true) } }, Modifier.fillMaxWidth(), outlined = true, icon = Icons.Filled.Add)
        }

        // The bot card shows only when botEnabled is true; a missing org or a null flag hides it.
        if (ui.org?.botEnabled == true) {
            SettingsCard("ربات خودخرید") {
                val bot = ui.botSettings
                // Null settings mean they were not received, so a retry button calls refreshBot
                // instead of showing the form.
                if (bot == null) {
                    Hint("تنظیمات ربات دریافت نشد")
                    TextButton(onClick = vm::refreshBot) { Text("دریافت دوباره") }
                } else {
                    BotSettingsForm(bot, ui.members, ui.botBusy, vm)
                }
            }
        }

        SettingsCard("تراکنش‌ها و پیامک بانک") {
            Row(
                Modifier.fillMaxWidth().clickable { txOpen = !txOpen },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Summary line: missing tx settings read as auto-approve off and zero sender
                // numbers. Tapping the row toggles txOpen.
                val s = ui.txSettings
                Hint(
                    "تأیید خودکار ${if (s?.autoApprove == true) "روشن" else "خاموش"} · " +
                        "${faNum(s?.numbers?.size ?: 0)} شماره‌ی فرستنده · ${faNum(ui.txCardsCount)} کارت",
                    Modifier.weight(1f),
                )
                Icon(if (txOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, if (txOpen) "بستن" else "باز کردن")
            }
            // The SMS and cards section is composed only while it is open.
            if (txOpen) TxSmsCardsSection()
        }

        SettingsCard("الگوی پیش‌فرض کدها") { CodePatternSettings() }
    }

    // Sheets and dialogs are drawn after the Column, outside the scrolling content. Each one
    // appears only while its flag or target in the ui state is set.
    if (ui.addSellerOpen) {
        AddSellerSheet(
            onClose = { vm.update { it.copy(addSellerOpen = false) } },
            onAdded = { vm.update { it.copy(addSellerOpen = false) }; vm.load() },
        )
    }
    // Closing and saving both clear editMember; only saving also calls vm.load.
    ui.editMember?.let { m ->
        EditMemberDialog(m, onClose = { vm.update { it.copy(editMember = null) } }, onSaved = {
            vm.update { it.copy(editMember = null) }
            vm.load()
        })
    }
    // The member is named by name, falling back to the formatted mobile. ConfirmDialog closes
    // itself before removeMember runs.
    confirmRemove?.let { m ->
        ConfirmDialog("حذف اپراتور؟", "«${m.name ?: faMobile(m.mobile)}» از کسب‌وکار حذف می‌شود.", onDismiss = { confirmRemove = null }) {
            vm.removeMember(m)
        }
    }
    if (ui.reportOpen) SellerReportSheet(ui.members) { vm.update { it.copy(reportOpen = false) } }
    // One sheet serves both create and edit: profileModal null with profileNewOpen true creates a
    // profile, and a non-null profileModal edits it. Both ways of closing clear both flags.
    if (ui.profileNewOpen || ui.profileModal != null) {
        PrizeProfileSheet(
            ui.profileModal,
            onClose = { vm.update { it.copy(profileModal = null, profileNewOpen = false) } },
            onSaved = {
                vm.update { it.copy(profileModal = null, profileNewOpen = false) }
                vm.load()
            },
        )
    }
    confirmDeleteProfile?.let { p ->
        ConfirmDialog("حذف پروفایل جایزه؟", "پروفایل «${p.name}» حذف می‌شود.", onDismiss = { confirmDeleteProfile = null }) {
            // Deletion calls PrizeApi straight from the screen scope. On success it shows a toast
            // and calls vm.load; otherwise it shows the result's message.
            scope.launch {
                val r = PrizeApi.deletePrizeProfile(p.id)
                if (r.isSuccess) {
                    Toasts.success("پروفایل حذف شد")
                    vm.load()
                } else Toasts.error(r.message)
            }
        }
    }
}

@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Shared card frame: a bold title, then the caller's content in a column with 10dp spacing.
    // The ColumnScope receiver lets content use column modifiers.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun Hint(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ConfirmDialog(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirm calls onDismiss before onConfirm, so the dialog clears its target even while the
    // action's coroutine is still running. Both button labels are fixed to delete and cancel, so
    // every use of this dialog is a removal.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) { Text("حذف", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
    )
}

@Composable
private fun PackageRow(p: CoinPackage, buying: Boolean, enabled: Boolean, onBuy: () -> Unit) {
    // The translucent surfaceVariant background sets each package apart inside the wallet card.
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(p.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                // The bonus ticket part is added only when bonusTickets is above zero.
                Hint("${faNum(p.coins)} سکه" + if (p.bonusTickets > 0) " + ${faNum(p.bonusTickets)} تیکت اصلاح" else "")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${faNum(p.priceToman)} تومان", style = MaterialTheme.typography.labelMedium)
                    // The struck-through compare price shows only when it is higher than the
                    // price. For example, 120000 against 100000 is shown, but 100000 against
                    // 100000 is not.
                    p.compareAtPriceToman?.takeIf { it > p.priceToman }?.let {
                        Text(
                            faNum(it), style = MaterialTheme.typography.labelSmall, textDecoration = TextDecoration.LineThrough,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            AppButton("خرید", onBuy, enabled = enabled, loading = buying)
        }
    }
}

@Composable
private fun MemberRow(m: Member, stats: SellerStatsRow?, onToggle: () -> Unit, onEdit: () -> Unit, onRemove: () -> Unit) {
    // The owner is recognised by the literal role string Owner. Owners get no switch, edit or
    // remove controls.
    val owner = m.role == "Owner"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(m.name ?: "—", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            // Status: Owner first, then active seller, and any other member is inactive.
            Hint("${faMobile(m.mobile)} · ${if (owner) "مالک" else if (m.isActive) "فروشنده" else "غیرفعال"}")
            if (stats != null) Hint("این ماه ${faNum(stats.thisMonthSold)} کد · در کل ${faNum(stats.soldCount)} کد")
        }
        if (!owner) {
            // The switch's new boolean is not passed on; onToggle is called with no argument, and
            // toggleMember receives the member.
            Switch(m.isActive, { onToggle() }, Modifier.semantics { contentDescription = "فعال بودن اپراتور" })
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "ویرایش نام") }
            IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, "حذف اپراتور") }
        }
    }
}

/** Mobile → the code sent to the seller → name and code: the seller joins the business. */
@Composable
private fun AddSellerSheet(onClose: () -> Unit, onAdded: () -> Unit) {
    // The form state is held with remember, so closing the sheet discards half-entered values.
    val mobile = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val otpSent = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Each call starts busy with the last error cleared; the call itself clears busy.
    val launchCall = { call: suspend () -> Unit ->
        setAddSellerBusy(busy, true)
        setAddSellerError(error, null)
        scope.launch { call() }
    }
    AppModalSheet("افزودن اپراتور", onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Hint("کد تأیید به موبایل اپراتور پیامک می‌شود و با واردکردن آن، اپراتور به کسب‌وکار اضافه می‌شود.")
            // The mobile field locks once the code has been sent, so the number cannot change
            // between sending the code and adding the seller.
            AppTextField(
                mobile.value, { mobile.value = it }, "موبایل اپراتور", enabled = !otpSent.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), ltr = true,
            )
            // otpSent switches the sheet from the send-code stage to the stage with name, code,
            // add and resend.
            if (!otpSent.value) {
                AppButton(
                    "ارسال کد تأیید", { launchCall { addSellerSendOtp(mobile, busy, otpSent, error) } }, Modifier.fillMaxWidth(),
                    enabled = mobile.value.isNotBlank(), loading = busy.value,
                )
            } else {
                AppTextField(name.value, { name.value = it }, "نام اپراتور")
                AppTextField(
                    otp.value, { otp.value = it }, "کد تأیید",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), ltr = true,
                )
                AppButton(
                    "افزودن", { launchCall { addSellerCreate(mobile, name, otp, busy, error, onAdded) } }, Modifier.fillMaxWidth(),
                    enabled = name.value.isNotBlank() && otp.value.isNotBlank(), loading = busy.value,
                )
                // Resend calls addSellerRequestOtp, which is not given otpSent, so the sheet stays
                // in its second stage.
                TextButton(onClick = { launchCall { addSellerRequestOtp(mobile, busy, error) } }, enabled = !busy.value) {
                    Text("ارسال دوباره‌ی کد")
                }
            }
            ErrorText(error.value)
        }
    }
}

@Composable
private fun EditMemberDialog(member: Member, onClose: () -> Unit, onSaved: () -> Unit) {
    // The name is seeded from the member once and is empty when the member has no name.
    val name = remember { mutableStateOf(member.name.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("ویرایش نام اپراتور") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppTextField(name.value, { name.value = it }, "نام")
                ErrorText(error.value)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    setEditMemberBusy(busy, true)
                    setEditMemberError(error, null)
                    scope.launch { editMemberSave(member, name, busy, error, onSaved) }
                },
                enabled = !busy.value && name.value.isNotBlank(),
            ) { Text("ذخیره") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("انصراف") } },
    )
}

/** Creates a profile ([editing] null) or edits one; items without a title are left out. */
@Composable
private fun PrizeProfileSheet(editing: PrizeProfile?, onClose: () -> Unit, onSaved: () -> Unit) {
    // Template for a new prize row: id 0, an empty title, amount 0, no badge, not grand.
    val blank = PrizeProfileItem(0, "", 0L, null, false)
    val name = remember { mutableStateOf(editing?.name.orEmpty()) }
    // ifEmpty turns an empty item list into null, so the elvis supplies one blank row. A new
    // profile starts with one blank row as well.
    val items = remember { mutableStateListOf<PrizeProfileItem>().apply { addAll(editing?.items?.ifEmpty { null } ?: listOf(blank)) } }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AppModalSheet(if (editing == null) "پروفایل جایزه‌ی جدید" else "ویرایش پروفایل جایزه", onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AppTextField(name.value, { name.value = it }, "نام پروفایل")
            // Each field writes a copy of its item back at index i. Replacing the element in the
            // snapshot list triggers recomposition.
            items.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("جایزه‌ی ${ordinalFa(i + 1)}", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                    Checkbox(item.isGrand, { items[i] = item.copy(isGrand = it) })
                    Text("جایزه‌ی اصلی", style = MaterialTheme.typography.labelMedium)
                    // The remove button shows only while more than one row exists, so at least one
                    // row always stays.
                    if (items.size > 1) IconButton(onClick = { items.removeAt(i) }) { Icon(Icons.Filled.Close, "حذف جایزه") }
                }
                AppTextField(item.title, { items[i] = item.copy(title = it) }, "عنوان جایزه")
                // An amount of 0 shows as an empty field. Input goes through toEnDigits, keeps
                // only digits and is parsed, so "12,500" becomes 12500. Empty input, or a number
                // too big for Long, gives 0.
                AppTextField(
                    if (item.amount > 0) item.amount.toString() else "",
                    { items[i] = item.copy(amount = it.toEnDigits().filter(Char::isDigit).toLongOrNull() ?: 0L) },
                    "مبلغ (تومان)", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), ltr = true,
                )
                // An empty badge is stored as null.
                AppTextField(item.badge.orEmpty(), { items[i] = item.copy(badge = it.ifEmpty { null }) }, "برچسب (اختیاری)")
            }
            TextButton(onClick = { items.add(blank) }) { Text("افزودن جایزه") }
            ErrorText(error.value)
            // Rows with blank titles are dropped before saving. For example, three rows where one
            // title is blank send two items. Save needs a name and at least one titled row.
            val valid = items.filter { it.title.isNotBlank() }
            AppButton(
                "ذخیره",
                {
                    setPrizeProfileBusy(busy, true)
                    setPrizeProfileError(error, null)
                    scope.launch { prizeProfileSave(editing, name, valid, busy, error, onSaved) }
                },
                Modifier.fillMaxWidth(), enabled = name.value.isNotBlank() && valid.isNotEmpty(), loading = busy.value,
            )
        }
    }
}

@Composable
private fun BotSettingsForm(bot: BotSettings, members: List<Member>, busy: Boolean, vm: OrgSettingsViewModel) {
    // Every draft field is keyed on bot, so when new BotSettings arrive they all reset to the
    // server values and unsaved edits are lost. reviewerMenu is not keyed.
    var enabled by remember(bot) { mutableStateOf(bot.autoBuyEnabled) }
    var cardNumber by remember(bot) { mutableStateOf(bot.cardNumber.orEmpty()) }
    var cardHolder by remember(bot) { mutableStateOf(bot.cardHolder.orEmpty()) }
    var suggestions by remember(bot) { mutableStateOf(bot.topUpSuggestions.orEmpty()) }
    var reviewerId by remember(bot) { mutableStateOf(bot.reviewerUserId) }
    var manualReview by remember(bot) { mutableStateOf(bot.manualPaymentReview) }
    // TTL is kept as text while editing and parsed only on save.
    var ttl by remember(bot) { mutableStateOf(bot.topUpTtlMinutes.toString()) }
    var paymentFooter by remember(bot) { mutableStateOf(bot.paymentFooter.orEmpty()) }
    var rejectFooter by remember(bot) { mutableStateOf(bot.rejectFooter.orEmpty()) }
    var reviewerMenu by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Shows the connected bot's title and @username, or a not-connected hint when there is no
        // token.
        Hint(
            if (bot.hasBotToken) "ربات متصل است: ${bot.botTitle ?: ""} ${bot.botUsername?.let { "@$it" } ?: ""}"
            else "ربات هنوز به کسب‌وکار وصل نشده است",
            Modifier.weight(1f),
        )
        IconButton(onClick = vm::refreshBot) { Icon(Icons.Filled.Refresh, "بروزرسانی ربات") }
    }
    SwitchLine("خرید خودکار با ربات", enabled) { enabled = it }
    AppTextField(cardNumber, { cardNumber = it }, "شماره کارت‌های مقصد", singleLine = false, placeholder = "هر کارت در یک سطر", ltr = true)
    // The cards the buyers are shown, one per line or comma.
    val destCards = cardNumber.toEnDigits().split(',', '،', '\n').map { c -> c.filter(Char::isDigit) }.filter { it.isNotEmpty() }.distinct()
    // The chip row appears only when at least one card survives parsing. For example, "6037
    // 9912,6037\n6037-9912" yields 60379912 and 6037, with the duplicate removed.
    if (destCards.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val content = DestCardsItemContent(destCards)
            items(
                destCards.size,
                key = DestCardsItemKey({ it!! }, destCards),
                contentType = DestCardsItemContentType(DestCardsDefaultContentType, destCards),
            ) { content(this, it) }
        }
    }
    AppTextField(cardHolder, { cardHolder = it }, "نام صاحب کارت")
    AppTextField(suggestions, { suggestions = it }, "مبالغ پیشنهادی شارژ (تومان، با ویرگول)", ltr = true)
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                .clickable { reviewerMenu = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name comes from the current members first. The server-sent reviewerName is used
            // only while the selection still equals the saved reviewer; otherwise a dash is shown.
            val reviewer = members.find { it.userId == reviewerId }?.name ?: bot.reviewerName.takeIf { reviewerId == bot.reviewerUserId }
            Text("بررسی‌کننده‌ی پرداخت‌ها: ${reviewer ?: "—"}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Icon(Icons.Filled.ArrowDropDown, null)
        }
        // Choosing a member only changes the draft reviewerId. It is sent with the other fields on
        // save.
        DropdownMenu(reviewerMenu, { reviewerMenu = false }) {
            members.forEach { m ->
                DropdownMenuItem(text = { Text(m.name ?: faMobile(m.mobile)) }, onClick = { reviewerId = m.userId; reviewerMenu = false })
            }
        }
    }
    SwitchLine("بررسی دستی پرداخت‌ها", manualReview) { manualReview = it }
    AppTextField(
        ttl, { ttl = it }, "مهلت پرداخت (دقیقه)", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), ltr = true,
    )
    AppTextField(paymentFooter, { paymentFooter = it }, "متن پایان پیام پرداخت", singleLine = false)
    AppTextField(rejectFooter, { rejectFooter = it }, "متن پایان پیام رد پرداخت", singleLine = false)
    AppButton(
        "ذخیره‌ی تنظیمات ربات",
        {
            // TTL is sent as an Int after digit conversion, or null when it is not a number. The
            // other fields are sent exactly as typed.
            vm.saveBotSettings(
                enabled, cardNumber, cardHolder, suggestions, reviewerId, manualReview,
                ttl.toEnDigits().toIntOrNull(), paymentFooter, rejectFooter,
            )
        },
        Modifier.fillMaxWidth(), loading = busy,
    )
}

@Composable
internal fun SwitchLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label is also set as the switch's content description, so screen readers announce it
    // with the switch.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked, onChange, Modifier.semantics { contentDescription = label })
    }
}

// The remember-state reads and writes of the dialogs' calls.
internal fun addSellerMobileValue(state: MutableState<String>) = state.value
internal fun addSellerNameValue(state: MutableState<String>) = state.value
internal fun addSellerOtpValue(state: MutableState<String>) = state.value
/**
 * These setters write to holders created with remember in the forms above, so every write
 * recomposes the form that owns the holder.
 */
internal fun setAddSellerBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setAddSellerError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setAddSellerOtpSent(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun editMemberNameValue(state: MutableState<String>) = state.value
internal fun setEditMemberBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setEditMemberError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun prizeProfileNameValue(state: MutableState<String>) = state.value
internal fun setPrizeProfileBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPrizeProfileError(state: MutableState<String?>, value: String?) { state.value = value }
