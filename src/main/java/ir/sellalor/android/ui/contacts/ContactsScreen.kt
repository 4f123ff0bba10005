/*
 * Renders the business contacts list with search, a selection mode for bulk deletion, add and edit
 * sheets, an import-from-phone sheet, and a guarded action that replaces the phone's own contacts
 * with the business list. ContactsScreen reads one state object from ContactsViewModel and sends
 * every change back through model calls and action objects, so the screen itself only holds which
 * sheet, dialog or menu is open. Replacing the phone's contacts needs a typed confirmation first.
 * requestDeviceSync then either syncs at once or asks through the permission launcher for
 * whichever of the two contact permissions are missing. ContactRow draws a single list row and
 * ContactFormSheet is the shared add/edit form.
 */
package ir.sellalor.android.ui.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.sellalor.android.core.contacts.normalizeIranianMobile
import ir.sellalor.android.core.util.faMobile
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.Contact
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.ErrorText
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.Toasts

/**
 * Top-level screen; the local flags below decide which sheet or dialog is shown over the list, and
 * each one is reset by its own close, cancel or success callback.
 */
@Composable
fun ContactsScreen(model: ContactsViewModel = viewModel()) {
    // The State holder is kept as well as its delegated value because ContactItemContent receives
    // the holder itself, not a snapshot of the current value.
    val uiState = model.ui.collectAsStateWithLifecycle()
    val ui by uiState
    // Recomputed through model.filtered() only when the contact list or the search text changes;
    // changes to selection or loading reuse the previous result.
    val filtered = remember(ui.contacts, ui.search) { model.filtered() }
    val context = LocalContext.current

    var addOpen by remember { mutableStateOf(false) }
    var importOpen by remember { mutableStateOf(false) }
    // Held as a State object so the holder can be passed to ContactItemContent while this function
    // reads it through the editing delegate; a non-null value opens the edit sheet.
    val editingState = remember { mutableStateOf<Contact?>(null) }
    var editing by editingState
    // Same pattern as editingState: the holder goes to ContactItemContent, and a non-null value
    // shows the single-delete confirmation.
    val deleteTargetState = remember { mutableStateOf<Contact?>(null) }
    var deleteTarget by deleteTargetState
    var deleteAllOpen by remember { mutableStateOf(false) }
    // Opens the typed-confirmation dialog that must be passed before the phone's contacts are
    // replaced.
    var syncConfirmOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // Receives results only for the permissions that were requested; sync starts only if every one
    // of them was granted, otherwise an error toast is shown and nothing is written.
    val contactsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.all { it }) model.syncToDevice()
        else Toasts.error("برای ذخیره در گوشی دسترسی مخاطبین لازم است")
    }

    Scaffold(
        floatingActionButton = {
            if (!ui.selectionMode) {
                // Only shown outside selection mode; tapping it opens the add sheet.
                FloatingActionButton(
                    onClick = { addOpen = true },
                    containerColor = MaterialTheme.colorScheme.primary,
                    content = ContactsScreenSingletons.addContactIcon,
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            if (ui.selectionMode) {
                // In selection mode the title row is replaced by this bar; the delete callback
                // opens the confirmation only when at least one contact is selected, on top of the
                // bar disabling its button at zero.
                SelectionBar(
                    count = ui.selected.size,
                    deleting = ui.deleting,
                    onSelectAll = remember(model) { SelectAllVisibleAction(model) },
                    onDelete = { if (ui.selected.isNotEmpty()) deleteAllOpen = true },
                    onClose = remember(model) { ExitSelectionAction(model) },
                )
            } else {
                // The count shows the total number of contacts, not the filtered number.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "مخاطبین کسب‌وکار",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = androidx.compose.ui.Modifier.weight(1f),
                    )
                    Text(
                        "${ui.contacts.size.faNum()} مخاطب",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))

            // SetSearchAction is remembered per model, so the same callback instance is reused
            // across recompositions.
            AppTextField(ui.search, remember(model) { SetSearchAction(model) }, placeholder = "جستجو (نام یا موبایل)")
            Spacer(Modifier.height(10.dp))

            if (!ui.selectionMode) {

                // The whole surface opens the dropdown; it and its trailing spacer are left out in
                // selection mode.
                Surface(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .clickable { menuOpen = true },
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
                ) {
                    Row(
                        modifier = androidx.compose.ui.Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Person, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "ایمپورت از گوشی",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // The entry opens a menu: adding from the phone, or replacing the phone's contacts.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Each item closes the menu before raising its own flag, so the menu
                            // does not stay open behind the sheet or dialog it opens.
                            DropdownMenuItem(ContactsScreenSingletons.importFromPhoneMenuItem, { menuOpen = false; importOpen = true }, contentPadding = PaddingValues(0.dp))
                            DropdownMenuItem(ContactsScreenSingletons.replacePhoneContactsMenuItem, { menuOpen = false; syncConfirmOpen = true }, contentPadding = PaddingValues(0.dp))
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            when {
                // Loading is checked first, so an empty list during loading shows the spinner
                // rather than the empty message.
                ui.loading -> LoadingBox()
                // The title depends only on whether the search text is blank: with a non-blank
                // search and no contacts at all, the no-match title is shown.
                filtered.isEmpty() -> EmptyState(
                    Icons.Default.Person,
                    if (ui.search.isBlank()) "مخاطبی ثبت نشده" else "موردی یافت نشد",
                    "از گوشی ایمپورت کنید یا با دکمه + به‌صورت دستی اضافه کنید",
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Created once per list build and invoked for every index below; keys, content
                    // types and row content all read the same filtered list, so index i refers to
                    // the same contact in all three.
                    val contactItem = ContactItemContent(filtered, uiState, model, editingState, deleteTargetState)
                    // Keys come from contact ids, so rows keep their identity when filtering or
                    // deletion shifts positions; LazyColumn requires these keys to be unique.
                    items(
                        filtered.size,
                        key = ItemKeyFunction({ it.id }, filtered),
                        contentType = ItemContentTypeFunction(ContactNullContentType, filtered),
                    ) { contactItem(this, it) }
                    // فضای خالی پایین فهرست
                    item(content = ContactsScreenSingletons.listBottomSpacer)
                }
            }
        }
    }

    // ──── فرم افزودن مخاطب ────
    if (addOpen) {
        // Submitting does not close the sheet by itself; it closes only from the completion
        // callback handed to model.add, so it stays open if that callback is not invoked.
        ContactFormSheet(
            title = "افزودن مخاطب",
            onClose = { addOpen = false },
            onSubmit = { name, mobile -> model.add(name, mobile) { addOpen = false } },
        )
    }

    // ──── فرم ویرایش مخاطب ────
    editing?.let { c ->
        ContactFormSheet(
            title = "ویرایش مخاطب",
            initial = c,
            onClose = { editing = null },
            onSubmit = { name, mobile -> model.edit(c.id, name, mobile) { editing = null } },
        )
    }

    // ──── انتخاب از گوشی ────
    if (importOpen) {
        // Mobiles are compared in the local 0-prefixed form: "+989121234567" becomes
        // "09121234567"; only a leading +98 is replaced, and both sets are rebuilt on each
        // recomposition while the sheet is open.
        val existingMobiles = ui.contacts.map { it.mobile.replace(Regex("^\\+98"), "0") }.toSet()
        val existingNames = ui.contacts.map { it.name }.toSet()
        ImportSheet(model, existingMobiles, existingNames) { importOpen = false }
    }

    // ──── تأیید حذف ────
    deleteTarget?.let { c ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = { model.deleteOne(c.id); deleteTarget = null }, content = ContactsScreenSingletons.deleteOneConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }, content = ContactsScreenSingletons.deleteOneCancelText)
            },
            title = ContactsScreenSingletons.deleteOneTitle,
            text = { Text("«${c.name}» از مخاطبین کسب‌وکار حذف می‌شود.") },
        )
    }

    // ──── ساز مخاطبین گوشی با مخاطبین کسب‌وکار ────
    // تأیید عمداً سخت‌گیرانه است: این کار همهٔ مخاطبین فعلی گوشی را پاک می‌کند.
    if (syncConfirmOpen) {
        // Remembered inside the if-block, so the typed text starts empty every time the dialog
        // opens.
        var syncConfirmText by remember { mutableStateOf("") }

        // بستن دیالوگ هشدار فقط وقتی واقعاً کار ساز تمام شده (نه از ابتدا).
        var wasSyncing by remember { mutableStateOf(false) }
        // Re-runs whenever syncing flips. The dialog opens with syncing=false, so wasSyncing stays
        // false and nothing closes; once the sync starts, syncing=true sets wasSyncing=true, and
        // when it returns to false the dialog closes. Without wasSyncing, the first run would
        // close the dialog immediately, since syncing is already false.
        LaunchedEffect(ui.syncing) {
            if (wasSyncing && !ui.syncing) syncConfirmOpen = false
            wasSyncing = ui.syncing
        }
        // Outside taps and back are ignored while syncing, matching the disabled cancel button, so
        // the dialog stays up until the sync ends.
        AlertDialog(
            onDismissRequest = { if (!ui.syncing) syncConfirmOpen = false },
            title = ContactsScreenSingletons.syncTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Shows the full contact count, not the filtered one.
                    Text(
                        "همه‌ی مخاطبین فعلی این گوشی برای همیشه پاک می‌شوند و " +
                            "${ui.contacts.size.faNum()} مخاطب کسب‌وکار با همین نام‌ها در حافظه‌ی گوشی ذخیره می‌شود. " +
                            "این کار قابل بازگشت نیست.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "برای تأیید بنویسید: «حذف همه»",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                    // The trimmed value of this field must equal the placeholder phrase exactly
                    // for the confirm button to enable.
                    AppTextField(value = syncConfirmText, onValueChange = { syncConfirmText = it }, placeholder = "حذف همه")
                }
            },
            confirmButton = {
                if (ui.syncing) {
                    // While syncing, the confirm button is replaced by a spinner, so a second sync
                    // cannot be started from this dialog.
                    CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(22.dp), strokeWidth = 2.dp)
                } else {
                    // Enabled only when the trimmed input matches the phrase exactly: leading or
                    // trailing spaces are tolerated, any other difference is not. The click
                    // handler is RequestDeviceSyncAction, built from the model, the permission
                    // launcher and the context.
                    TextButton(
                        onClick = RequestDeviceSyncAction(model, contactsPermissionLauncher, context),
                        enabled = syncConfirmText.trim() == "حذف همه",
                        content = ContactsScreenSingletons.syncConfirmButtonText,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { syncConfirmOpen = false }, enabled = !ui.syncing, content = ContactsScreenSingletons.syncCancelText)
            },
        )
    }

    // The title shows the live selection size; the dialog closes right after deleteSelected
    // returns, and progress then shows through the bar's deleting spinner.
    if (deleteAllOpen) {
        AlertDialog(
            onDismissRequest = { deleteAllOpen = false },
            title = { Text("حذف ${ui.selected.size.faNum()} مخاطب؟") },
            text = ContactsScreenSingletons.deleteSelectedText,
            confirmButton = {
                TextButton(onClick = { model.deleteSelected(); deleteAllOpen = false }, content = ContactsScreenSingletons.deleteSelectedConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { deleteAllOpen = false }, content = ContactsScreenSingletons.deleteSelectedCancelText)
            },
        )
    }
}

/** Replaces the phone's contacts with the business's once reading and writing contacts are allowed, else asks. */
internal fun requestDeviceSync(
    model: ContactsViewModel,
    contactsPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
) {
    // Keeps only the permissions not yet granted. Example: READ granted and WRITE not gives
    // missing = [WRITE_CONTACTS], so the launcher asks for that one alone and its result map holds
    // only that entry.
    val missing = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS).filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    // With both permissions granted, sync starts at once without a system prompt; otherwise the
    // launcher's callback decides whether to sync.
    if (missing.isEmpty()) model.syncToDevice()
    else contactsPermissionLauncher.launch(missing.toTypedArray())
}

// ───────────────────── اکشن‌بار حالت انتخاب ─────────────────────

@Composable
private fun SelectionBar(
    count: Int,
    deleting: Boolean,
    onSelectAll: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Bar shown in place of the title row during selection mode, holding close, the selected
    // count, select-all and delete.
    Surface(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
    ) {
        Row(
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, content = ContactsScreenSingletons.exitSelectionIcon)
            Text(
                "${count.faNum()} انتخاب",
                style = MaterialTheme.typography.labelLarge,
                modifier = androidx.compose.ui.Modifier.weight(1f),
            )
            TextButton(onClick = onSelectAll, content = ContactsScreenSingletons.selectAllText)
            // While a delete runs, the delete button is replaced by a spinner; close and
            // select-all stay active.
            if (deleting) {
                CircularProgressIndicator(
                    modifier = androidx.compose.ui.Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // Disabled when nothing is selected, so an empty bulk delete cannot be requested
                // from here.
                IconButton(onClick = onDelete, enabled = count > 0, content = ContactsScreenSingletons.deleteSelectedIcon)
            }
        }
    }
}

// ───────────────────── ردیف مخاطب ─────────────────────

@Composable
internal fun ContactRow(
    contact: Contact,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // The card takes both taps and long presses; its background is tinted while selected.
    Card(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
            else MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Row(
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectionMode) {
                // The checkbox ignores the new checked value and calls onClick, so toggling it and
                // tapping the card run the same handler.
                Checkbox(checked = selected, onCheckedChange = { onClick() })
                Spacer(Modifier.width(4.dp))
            } else {
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .size(40.dp)
                        .background(
                            MaterialTheme.colorScheme.primaryContainer,
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar letter is the first character of the name; an empty name shows a
                    // bullet instead.
                    Text(
                        contact.name.firstOrNull()?.toString() ?: "•",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                Text(contact.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // Display form only; contact.mobile itself is passed through faMobile and not
                // altered.
                Text(
                    contact.mobile.faMobile(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The edit icon has no click handler of its own; only the delete IconButton beside it
            // acts, and both are hidden in selection mode.
            if (!selectionMode) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "ویرایش",
                    modifier = androidx.compose.ui.Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                )
                Spacer(Modifier.width(6.dp))
                IconButton(onClick = onDelete, content = ContactsScreenSingletons.deleteRowIcon)
            }
        }
    }
}

// ───────────────────── فرم افزودن/ویرایش ─────────────────────

@Composable
private fun ContactFormSheet(
    title: String,
    initial: Contact? = null,
    onClose: () -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    // Field values are remembered without keys, so initial is read only when the sheet first
    // enters composition.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // An existing +98 number opens in local form: "+989121234567" shows as "09121234567".
    var mobile by remember { mutableStateOf(initial?.mobile?.replace(Regex("^\\+98"), "0") ?: "") }
    var error by remember { mutableStateOf<String?>(null) }

    AppModalSheet(title = title, onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            AppTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = "نام مخاطب (خالی = ۴ رقم آخر موبایل)",
            )
            AppTextField(
                value = mobile,
                onValueChange = { mobile = it.toEnDigits().filter { c -> c.isDigit() || c == '+' }.take(13) },
                placeholder = "موبایل",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                ltr = true,
            )
            // Shows the message set when a submit finds an invalid mobile; null shows nothing.
            ErrorText(error)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AppButton(
                    text = "انصراف",
                    onClick = onClose,
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    outlined = true,
                )
                // Only the mobile is validated, through normalizeIranianMobile; a null result sets
                // the error and keeps the sheet open. The raw name and the filtered mobile, not
                // the normalized form, go to onSubmit, and a blank name is passed through as is.
                AppButton(
                    text = if (initial == null) "افزودن" else "ذخیره",
                    onClick = {
                        if (normalizeIranianMobile(mobile) == null) {
                            error = "شماره موبایل صحیح نیست (مثال: 09123456789)"
                        } else {
                            onSubmit(name, mobile)
                        }
                    },
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                )
            }
        }
    }
}
