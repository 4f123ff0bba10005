/*
 * Lets the user import phone numbers from the device into the contacts list through a modal sheet.
 * When no source is chosen, the system contact picker is launched and the picked URIs go to
 * importPickedContacts. When a device source is chosen, requestLoad either bumps a shared counter
 * at once or asks for the matching permission, whose grant bumps it too. The counter restarts an
 * effect that reads the device through the view model and fills a preview list whose rows can be
 * toggled. Each new number gets a display name built from the chosen name mode and made unique
 * against existing names, and the add button hands the selected contacts, renamed as previewed, to
 * the view model.
 */
package ir.sellalor.android.ui.contacts

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.sellalor.android.core.contacts.DeviceContact
import ir.sellalor.android.core.util.faMobile
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.SegmentedTabs
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.launch

/**
 * Keeps the sheet state in remembered MutableState objects. Some are passed as the state objects
 * themselves (sourceState, itemsState, selectedState, loadingState), so helpers outside this
 * composable can read and write them.
 */
@Composable
fun ImportSheet(
    viewModel: ContactsViewModel,
    existing: Set<String>,
    existingNames: Set<String>,
    onClose: () -> Unit,
) {
    // ui is read only for its importing flag, which drives the add button.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // No source: the contact picker.
    val sourceState = remember { mutableStateOf<ImportSource?>(null) }
    var source by sourceState
    val nameModeState = remember { mutableStateOf(ContactNameMode.PhoneName) }
    var nameMode by nameModeState
    val itemsState = remember { mutableStateOf<List<DeviceContact>?>(null) }
    var items by itemsState
    val selectedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selected by selectedState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // بعد از دادن مجوز دوباره همان خواندن را اجرا می‌کنیم
    val loadTriggerState = remember { mutableIntStateOf(0) }
    var loadTrigger by loadTriggerState

    // Keyed on the counter, so each increment cancels any running read and starts a new one. The
    // initial value 0 is skipped, so nothing is read when the sheet first opens.
    LaunchedEffect(loadTrigger) {
        if (loadTrigger == 0) return@LaunchedEffect
        loading = true
        items = null
        // Only a device source raises loadTrigger.
        val read = viewModel.readDevice(source!!)
        items = read
        // Numbers already in existing start unselected and the rest start selected; for example, a
        // read of three numbers with one already in existing preselects two.
        selected = read.filter { it.mobile !in existing }.map { it.mobile }.toSet()
        loading = false
        // items is an empty list here, not null, so the sheet moves on to an empty preview instead
        // of returning to the source buttons.
        if (read.isEmpty()) Toasts.error("شماره موبایلی یافت نشد")
    }

    // مجوز برنامه
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) {
            // Every requested permission must be granted. The increment restarts the read effect
            // with whatever source is current.
            loadTrigger++
        } else {
            Toasts.error("برای خواندن ${source?.label} دسترسی لازم است")
        }
    }

    // انتخاب مخاطب(ین) خود کاربر — بدون نیاز به هیچ مجوز برنامه
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uris = buildList {
            // A multi-pick arrives in clipData; a single pick may arrive only as data, which is
            // why data is the fallback.
            val clip = result.data?.clipData
            if (clip != null && clip.itemCount > 0) {
                for (i in 0 until clip.itemCount) add(clip.getItemAt(i).uri)
            } else {
                result.data?.data?.let { add(it) }
            }
        }
        // A cancelled picker yields no URIs, so the state is left unchanged.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch { importPickedContacts(viewModel, uris, loadingState, itemsState, existing, selectedState) }
    }
    // Remembered against the launchers and context, so the same callable is kept across
    // recompositions.
    val requestLoad = remember(pickerLauncher, permLauncher, context) {
        ImportSheetRequestLoad(pickerLauncher, permLauncher, sourceState, context, loadTriggerState)
    }

    AppModalSheet(title = "افزودن از گوشی", onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Text("نام مخاطب:", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            SegmentedTabs(
                items = ContactNameMode.entries.map { it to it.label },
                selected = nameMode,
                onSelect = { nameMode = it },
            )

            // While loading, only the name-mode tabs and a spinner are shown, because returning
            // from the Column lambda skips the rest.
            if (loading) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator() }
                return@Column
            }

            // مرحلهٔ ۱: هنوز چیزی خوانده نشده — انتخاب مخاطبین خود کاربر
            if (items == null) {
                // Clears source first, so requestLoad takes the picker path instead of a
                // permission check.
                AppButton(
                    text = "انتخاب مخاطبین از گوشی",
                    onClick = { source = null; requestLoad() },
                )
                ImportSource.entries.forEach { s ->
                    AppButton(text = s.label, onClick = { source = s; requestLoad() }, outlined = true)
                }
                // Before the first read, only the source buttons are shown under the tabs.
                return@Column
            }

            val preview = items!!
            // used starts from existingNames and grows as each name is assigned, so in list order
            // the first contact wanting a name gets it and later ones get a numbered variant.
            // Numbers already in existing get no entry.
            val nameMap = remember(preview, nameMode, existingNames) {
                val used = existingNames.toMutableSet()
                preview
                    .filter { it.mobile !in existing }
                    .associate { c ->
                        val (b, s) = baseNameAndSuffix(c, nameMode)
                        c.mobile to uniquifyName(b, s, used)
                    }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${preview.size.faNum()} شماره موبایل یافت شد",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // Switches between all and none by comparing counts. Selecting all includes
                // numbers already in existing, which start unselected.
                TextButton(onClick = {
                    selected = if (selected.size == preview.size) emptySet()
                    else preview.map { it.mobile }.toSet()
                }) {
                    Text(
                        if (selected.size == preview.size) "هیچ‌کدام" else "همه",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
            ) {
                // Height is capped at 320dp, so a long list scrolls inside the sheet.
                LazyColumn(
                    modifier =
                        Modifier.heightIn(
                            max = 320.dp,
                        ),
                ) {
                    val previewItem = ImportSheetItemContent(preview, existing, nameMap, nameModeState, selectedState)
                    // The key lambda passed here maps each DeviceContact to its mobile number.
                    items(
                        preview.size,
                        key = ImportSheetItemKey({ (it as DeviceContact).mobile }, preview),
                        contentType = ImportSheetItemContentType(ImportSheetNullContentType, preview),
                    ) { previewItem(this, it) }
                }
            }

            // Contacts without a nameMap entry, which are those already in existing, fall back to
            // baseName. The button is disabled while the selection is empty or an import is
            // running.
            AppButton(
                text = "افزودن ${selected.size.faNum()} مخاطب",
                onClick = {
                    // Sent under the names the preview shows.
                    val chosen = preview.filter { it.mobile in selected }
                        .map { it.copy(name = nameMap[it.mobile] ?: baseName(it, nameMode)) }
                    viewModel.importContacts(chosen, nameMode, onClose)
                },
                enabled = selected.isNotEmpty() && !ui.importing,
                loading = ui.importing,
            )
        }
    }
}

/**
 * No source: the contact picker. The phone's contacts or the call log: read once its permission is
 * granted, else ask for it (the grant raises [loadTrigger] too).
 */
internal fun requestLoad(
    pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    sourceState: MutableState<ImportSource?>,
    context: Context,
    loadTrigger: MutableIntState,
) {
    // Maps each device source to the one runtime permission its read needs.
    val permission = when (sourceState.value) {
        ImportSource.PhoneContacts -> Manifest.permission.READ_CONTACTS
        ImportSource.CallLog -> Manifest.permission.READ_CALL_LOG
        null -> {
            // ورودی داده‌ها (دیتای مخاطب) برای Intent.ACTION_PICK
            pickerLauncher.launch(
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            )
            return
        }
    }
    // If the permission is already granted, the counter is incremented directly, which restarts
    // the read effect. Otherwise the permission is requested, and the permission callback
    // increments the counter once it is granted.
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) loadTrigger.intValue++
    else permissionLauncher.launch(arrayOf(permission))
}

@Composable
internal fun PreviewRow(
    name: String,
    mobile: String,
    alreadyExists: Boolean,
    selected: Boolean,
    onToggle: () -> Unit,
) {
    // The row and its checkbox call the same onToggle, so a tap anywhere flips the selection.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = selected, onCheckedChange = { onToggle() })
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                mobile.faMobile(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Marks numbers already in existing with an icon and a label.
        if (alreadyExists) {
            Icon(
                Icons.Default.CheckCircle,
                null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "موجود",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Example: for mobile 09121234567, Last4 gives 4567 and Last5 gives 34567. PhoneName uses the
 * contact's name and falls back to 4567 when the name is blank.
 */
internal fun baseName(c: DeviceContact, mode: ContactNameMode): String = when (mode) {
    ContactNameMode.PhoneName -> c.name.ifBlank { c.mobile.takeLast(4) }
    ContactNameMode.Last4 -> c.mobile.takeLast(4)
    ContactNameMode.Last5 -> c.mobile.takeLast(5)
}

/**
 * Reads a numeric suffix that the device name already carries after the tail digits, so that
 * number can be kept. Only Last4 and Last5 look for one; PhoneName always yields 0.
 */
private fun baseNameAndSuffix(c: DeviceContact, mode: ContactNameMode): Pair<String, Int> {
    val tail = when (mode) {
        ContactNameMode.PhoneName -> null
        ContactNameMode.Last4 -> c.mobile.takeLast(4)
        ContactNameMode.Last5 -> c.mobile.takeLast(5)
    }
    var suffix = 0
    if (tail != null && c.name.isNotBlank()) {
        val src = c.name.toEnDigits().trim()
        // The first pattern matches the tail, optional spaces, a hyphen, en dash or em dash,
        // spaces and trailing digits; the second accepts the digits in parentheses instead.
        // Example: with tail 4567, both "Ali 4567 - 3" and "Ali 4567 (3)" give suffix 3.
        val suffixRe =
            Regex(Regex.escape(tail) + """\s*[-–—]\s*(\d+)\s*$""")
        val m = suffixRe.find(src)
            ?: Regex(Regex.escape(tail) + """\s*\(\s*(\d+)\s*\)\s*$""").find(src)
        // Digits too long for an Int give 0.
        if (m != null) suffix = m.groupValues[1].toIntOrNull() ?: 0
    }
    return baseName(c, mode) to suffix
}

/**
 * Returns the first free candidate and records it in used, so later calls in the same pass cannot
 * reuse it.
 */
private fun uniquifyName(
    base: String,
    suffix: Int,
    used: MutableSet<String>,
): String {
    // A suffix of 0 or 1 means the plain base is preferred, and if it is taken, numbering starts
    // at 2. Example: if used already holds 4567, the result is "4567 (2)".
    if (suffix <= 1) {
        if (used.add(base)) return base
        var n = 2
        while (true) {
            val cand = "$base ($n)"
            if (used.add(cand)) return cand
            n++
        }
    }
    // A carried suffix is kept even when the plain base is free. Suffix 3 gives "4567 (3)", or
    // "4567 (4)" if that is taken.
    var n = suffix
    while (true) {
        val cand = "$base ($n)"
        if (used.add(cand)) return cand
        n++
    }
}
