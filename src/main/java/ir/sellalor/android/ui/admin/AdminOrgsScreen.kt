/*
 * Lists the organizations for an admin and opens a bottom-sheet form to create or edit one.
 * AdminOrgsScreen reads one UI state from AdminOrgsViewModel. It changes that state only through
 * `update` with a copied value, and this is also how the create sheet (`createOpen`) and the edit
 * sheet (`editOrg`) open and close. OrgCard renders one organization and leaves its edit, invoices
 * and toggle actions to callbacks from its caller. OrgFormSheet keeps each input in its own
 * remembered state holder and hands those holders to OrgFormSubmit on save. Finishing a sheet
 * closes it and calls `load()`, so the list is fetched again.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.sellalor.android.core.util.faDate
import ir.sellalor.android.core.util.faMobile
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.data.model.Organization
import ir.sellalor.android.data.model.Plan
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.ErrorText
import ir.sellalor.android.ui.common.LoadingBox
import kotlinx.coroutines.launch

/**
 * The default view model comes from a factory that builds it with AdminApi, so the screen can
 * create its own. A caller or preview can pass another instance instead. `onOpenInvoices` takes a
 * Long and does nothing by default.
 */
@Composable
fun AdminOrgsScreen(
    onOpenInvoices: (Long) -> Unit = {},
    viewModel: AdminOrgsViewModel = viewModel(factory = viewModelFactory {
        // The initializer runs only when the current ViewModelStoreOwner holds no
        // AdminOrgsViewModel yet, so one instance survives recompositions and configuration
        // changes.
        initializer { AdminOrgsViewModel(AdminApi) }
    }),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. `state`
    // is a single snapshot that each recomposition reads from.
    val state by viewModel.ui.collectAsStateWithLifecycle()

    // Zero content insets mean this Scaffold adds no system-bar spacing of its own. The floating
    // button opens the create sheet by setting `createOpen`.
    Scaffold(
        floatingActionButton = {
            FloatingActionButton(
                onClick = { viewModel.update { it.copy(createOpen = true) } },
                containerColor = MaterialTheme.colorScheme.primary,
                content = AdminOrgsScreenSingletons.addIcon,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "کسب‌وکارها",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The count reflects the list currently held, so it still shows the previous size
                // while a reload runs.
                Text(
                    "${faNum(state.orgs.size)} کسب‌وکار",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(Modifier.height(12.dp))

            // Branch order matters. `loading` is checked first, so during a reload the spinner
            // replaces the old rows. The empty state appears only once loading has finished with
            // no organizations.
            when {
                state.loading -> LoadingBox()
                state.orgs.isEmpty() -> EmptyState(
                    icon = Icons.Filled.Home,
                    title = "کسب‌وکاری ثبت نشده",
                )

                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Built once per pass over the LazyColumn content from the current list, the
                    // view model and the invoices callback, then reused for every row.
                    val orgItem = OrgItemContent(state.orgs, viewModel, onOpenInvoices)
                    // Each row is keyed by its organization's `id`, so a row keeps its identity
                    // across reloads and reorders.
                    items(
                        state.orgs.size,
                        key = ItemKeyAt({ (it as Organization).id }, state.orgs),
                        contentType = ItemContentTypeAt(DefaultItemContentType, state.orgs),
                    ) { orgItem(this, it) }
                    // Trailing space after the last card, so it does not sit under the add button.
                    item(content = AdminOrgsScreenSingletons.listEndSpacer)
                }
            }
        }
    }

    // Both sheets are driven by state rather than navigation. Closing clears the flag, and
    // finishing also calls `load()` so the list shows the saved result. Each call site keeps its
    // own remembered form state, so create and edit inputs never mix.
    if (state.createOpen) {
        OrgFormSheet(
            plans = state.plans,
            onClose = { viewModel.update { it.copy(createOpen = false) } },
            onDone = {
                viewModel.update { it.copy(createOpen = false) }
                viewModel.load()
            },
        )
    }
    // Setting `editOrg` to an organization opens this sheet prefilled from it. Setting it back to
    // null removes the sheet.
    state.editOrg?.let { organization ->
        OrgFormSheet(
            plans = state.plans,
            organization = organization,
            onClose = { viewModel.update { it.copy(editOrg = null) } },
            onDone = {
                viewModel.update { it.copy(editOrg = null) }
                viewModel.load()
            },
        )
    }
}

/**
 * Renders one organization's card: a header with name, slug path and status pill, a row of
 * details, then three actions of equal width. It holds no state, and every action is a callback
 * supplied by the caller.
 */
@Composable
internal fun OrgCard(
    organization: Organization,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onInvoices: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(organization.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "/o/${organization.slug}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // RoundedCornerShape(50) means 50 percent corners, which makes the badge a full
                // capsule. An active organization gets Green text on a 12 percent tint of Green,
                // and an inactive one gets the theme's variant colours.
                Text(
                    if (organization.isActive) "فعال" else "غیرفعال",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .background(
                            if (organization.isActive) Green.copy(alpha = 0.12f)
                            else MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(50),
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (organization.isActive) Green
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The detail columns sit side by side with 14dp gaps. A missing owner name or plan
            // name prints a dash instead of an empty slot.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Column {
                    Text(
                        "مالک",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // For example, a null ownerName gives "— " followed by the formatted mobile.
                    Text(
                        "${organization.ownerName ?: "—"} ${organization.ownerMobile.faMobile()}",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Column {
                    Text(
                        "پلن",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(organization.planName ?: "—", style = MaterialTheme.typography.labelSmall)
                }
                Column {
                    Text(
                        "اعضا",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(faNum(organization.memberCount), style = MaterialTheme.typography.labelSmall)
                }
                // The expiry column appears only when an expiry date exists. Without one, only
                // three columns show.
                organization.subscriptionExpireDate?.let {
                    Column {
                        Text(
                            "انقضا",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(it.faDate(), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            // Each action has weight 1f, so the three split the row width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SmallAction("ویرایش", onEdit, Modifier.weight(1f))
                SmallAction("فاکتورها", onInvoices, Modifier.weight(1f))
                // The toggle offers the opposite of the current status. An active organization
                // shows the deactivate label with `warn` set, and an inactive one shows the
                // activate label.
                SmallAction(
                    if (organization.isActive) "غیرفعال" else "فعال",
                    onToggle,
                    Modifier.weight(1f),
                    warn = organization.isActive,
                )
            }
        }
    }
}

/**
 * A compact tinted button. One tint colours both the label and, at 8 percent alpha, the
 * background.
 */
@Composable
private fun SmallAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    warn: Boolean = false,
) {
    // The colour is chosen by `warn` first, then by the label text itself. Only the exact label
    // "فعال" turns green, so changing that string also changes its colour.
    val tint = if (warn) AmberC else {
        if (label == "فعال") Green else MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = tint.copy(alpha = 0.08f),
    ) {
        Text(
            label,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            style = MaterialTheme.typography.labelMedium,
            color = tint,
            textAlign = TextAlign.Center,
        )
    }
}

// ===== Create / Edit form =====

@Composable
private fun OrgFormSheet(
    plans: List<Plan>,
    organization: Organization? = null,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    // One sheet serves both modes, and a null `organization` means create. The edit-only fields
    // still hold their defaults in create mode and are handed to the submit step anyway.
    val isEdit = organization != null
    // These `remember` calls have no keys, so the prefilled values are read once when the sheet
    // first composes. Later changes to `organization` or `plans` do not reset them while the sheet
    // stays up.
    val nameState = remember { mutableStateOf(organization?.name.orEmpty()) }
    var name by nameState
    val slugState = remember { mutableStateOf(organization?.slug.orEmpty()) }
    var slug by slugState
    // The owner fields always start empty, even when editing. The owner can only be entered at
    // creation, and edit mode shows the stored owner read-only.
    val ownerMobileState = remember { mutableStateOf("") }
    var ownerMobile by ownerMobileState
    val ownerNameState = remember { mutableStateOf("") }
    var ownerName by ownerNameState
    // The starting plan is the organization's plan, else the first listed plan, else 1L when
    // `plans` is empty at first composition.
    val planIdState = remember { mutableStateOf(organization?.planId ?: plans.firstOrNull()?.id ?: 1L) }
    var planId by planIdState
    // Only the first ten characters are kept, so a stored value shaped like yyyy-MM-ddTHH:mm:ss is
    // cut to its yyyy-MM-dd part for editing.
    val expireDateState = remember { mutableStateOf(organization?.subscriptionExpireDate?.take(10).orEmpty()) }
    var expireDate by expireDateState
    // New organizations default to active with the bot enabled, because those switches only appear
    // when editing.
    val isActiveState = remember { mutableStateOf(organization?.isActive ?: true) }
    var isActive by isActiveState
    // A missing fee shows as "0", the no-fee value, rather than as blank.
    val autoBuyFeeState = remember { mutableStateOf((organization?.autoBuyFeePerCode ?: 0).toString()) }
    var autoBuyFee by autoBuyFeeState
    // A missing threshold starts blank, and blank is sent as -1 on save, which the server takes as
    // "platform default". This keeps it distinct from an explicit 0.
    val lowCoinAlertState = remember { mutableStateOf(organization?.lowCoinAlertThreshold?.toString().orEmpty()) }
    var lowCoinAlert by lowCoinAlertState
    val botEnabledState = remember { mutableStateOf(organization?.botEnabled ?: true) }
    var botEnabled by botEnabledState
    // Only drives the plan dropdown, so it is not passed to the submit step.
    var planMenu by remember { mutableStateOf(false) }
    // The message and busy-flag holders are kept as MutableState objects so they can be handed to
    // the submit step, which runs after this click handler returns.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // A save still running when the sheet leaves the screen is cancelled with it.
    val scope = rememberCoroutineScope()

    // Looked up from the current `planId` on every recomposition. It is null when no plan has that
    // id, for example the 1L fallback against a list without it, and the picker then shows its
    // placeholder.
    val selectedPlan = plans.firstOrNull { it.id == planId }
    // The title names the organization when editing. Closing goes straight to `onClose`, which
    // drops any unsaved input.
    AppModalSheet(
        title = if (isEdit) "ویرایش کسب‌وکار — ${organization?.name}" else "ایجاد کسب‌وکار جدید",
        onClose = onClose,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppTextField(value = name, onValueChange = { name = it }, label = "نام کسب‌وکار *")
            // Slug, owner mobile and owner name can only be set when creating.
            if (!isEdit) {
                // Input is cleaned on every keystroke: everything except letters, digits and
                // hyphens is removed, then the rest is lowercased. For example, "My Shop-1!"
                // becomes "myshop-1".
                AppTextField(
                    value = slug,
                    onValueChange = { slug = it.replace(Regex("[^a-z0-9-]", RegexOption.IGNORE_CASE), "").lowercase() },
                    label = "نامک (انگلیسی، یکتا) *",
                    ltr = true,
                )
                // After toEnDigits, non-digits are dropped and at most 11 characters are kept, the
                // same length the save check requires.
                AppTextField(
                    value = ownerMobile,
                    onValueChange = { ownerMobile = it.toEnDigits().filter { c -> c.isDigit() }.take(11) },
                    label = "موبایل مالک *",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    ltr = true,
                )
                AppTextField(value = ownerName, onValueChange = { ownerName = it }, label = "نام مالک")
            } else {
                // `organization!!` holds here because this branch runs only when `isEdit` is true.
                Text(
                    "/o/${organization!!.slug} — ${organization.ownerMobile.faMobile()} ${
                        organization.ownerName ?: ""
                    }",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Plan picker
            Column {
                Text(
                    "پلن",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(4.dp))
                // The whole outlined field is clickable and opens the dropdown. The DropdownMenu
                // below is positioned relative to the enclosing Column.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { planMenu = true },
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(
                        1.dp,
                        MaterialTheme.colorScheme.surfaceVariant
                    ),
                ) {
                    // Shows the plan name with its limits on active raffles, codes per raffle and
                    // sellers, each formatted by faNum.
                    Text(
                        selectedPlan?.let {
                            "${it.name} — ${faNum(it.maxActiveRaffles)} دوره / " +
                                    "${faNum(it.maxCodesPerRaffle)} کد / ${faNum(it.maxSellers)} اپراتور"
                        } ?: "انتخاب پلن",
                        modifier = Modifier.padding(14.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                DropdownMenu(expanded = planMenu, onDismissRequest = { planMenu = false }) {
                    // Picking an item sets `planId` and closes the menu. `selectedPlan` follows on
                    // the next recomposition.
                    plans.forEach { p ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    "${p.name} — ${faNum(p.maxActiveRaffles)} دوره / ${
                                        faNum(
                                            p.maxCodesPerRaffle
                                        )
                                    } کد / ${faNum(p.maxSellers)} اپراتور"
                                )
                            },
                            onClick = {
                                planId = p.id
                                planMenu = false
                            },
                        )
                    }
                }
            }
            // Edit-only settings: expiry, active status, the bot switch, the auto-buy fee and the
            // low-coin threshold.
            if (isEdit) {
                // Only digits and hyphens survive, capped at 10 characters, which is the length of
                // yyyy-MM-dd. The shape itself is not checked here, and blank is allowed.
                AppTextField(
                    expireDate,
                    onValueChange = {
                        expireDate = it.toEnDigits().filter { c -> c.isDigit() || c == '-' }.take(10)
                    },
                    label = "انقضای اشتراک (خالی = نامحدود) مثل 2025-12-31",
                    ltr = true
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "کسب‌وکار فعال است",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Starts from the organization's status, or true when none was given.
                    Switch(checked = isActive, onCheckedChange = { isActive = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "قابلیت ربات روبیکا فعال است",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Bound to `botEnabled`, which starts from the organization's value or true
                    // when it has none.
                    Switch(checked = botEnabled, onCheckedChange = { botEnabled = it })
                }
                // Auto-buy fee in coins per code; 0 means no fee.
                AppTextField(
                    value = autoBuyFee,
                    onValueChange = {
                        autoBuyFee = it.toEnDigits().filter { c -> c.isDigit() }.take(4)
                    },
                    label = "کارمزد خرید خودکار ربات (سکه به‌ازای هر کد، ۰ = بدون کارمزد)",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    ltr = true,
                )
                // Owner low-coin alert threshold — blank means "use the
                // platform default"; an explicit 0 turns alerts off.
                AppTextField(
                    value = lowCoinAlert,
                    onValueChange = {
                        lowCoinAlert = it.toEnDigits().filter { c -> c.isDigit() }.take(10)
                    },
                    label = "هشدار کمبود سکه (پیامک به مالک؛ خالی = پیش‌فرض پلتفرم، ۰ = خاموش)",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    ltr = true,
                )
            }
            // Shows the latest validation or save message held in `error`.
            ErrorText(error)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AppButton("انصراف", onClick = onClose, outlined = true, modifier = Modifier.weight(1f))
                // The button shows its loading state while `submitting` is true.
                AppButton(
                    text = if (isEdit) "ذخیره تغییرات" else "ایجاد کسب‌وکار",
                    loading = submitting,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (!isEdit && (name.isBlank() || slug.isBlank() || !ownerMobile.matches(Regex("^09\\d{9}\$")))) {
                            // Creating needs a name, a slug and a mobile of exactly 11 digits
                            // starting with 09. For example, "09123456789" passes and "9123456789"
                            // fails. The click stops here without touching `submitting`.
                            error = "نام، نامک و موبایل مالک (۱۱ رقم) الزامی است"; return@AppButton
                        }
                        if (isEdit && name.isBlank()) {
                            // Editing only requires a name, because slug and owner cannot be
                            // changed there.
                            error = "نام کسب‌وکار الزامی است"; return@AppButton
                        }
                        submitting = true
                        // On failure the sheet stays open with its inputs kept and the message in
                        // `ErrorText` above the buttons, so the user can correct them and submit again.
                        scope.launch {
                            // Receives the state holders themselves rather than their values, so
                            // it works with the inputs as they stand when the save runs. It also
                            // receives `onDone`.
                            OrgFormSubmit(
                                organization, nameState, slugState, ownerMobileState, ownerNameState, planIdState,
                                expireDateState, isActiveState, autoBuyFeeState, botEnabledState, lowCoinAlertState,
                                submittingState, errorState, onDone,
                            ).submit()
                        }
                    },
                )
            }
            // Bottom gap below the buttons inside the sheet.
            Spacer(Modifier.height(12.dp))
        }
    }
}
