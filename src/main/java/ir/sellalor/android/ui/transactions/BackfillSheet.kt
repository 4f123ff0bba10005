/*
 * Shows a modal sheet where the user picks a Jalali start date and time, scans the phone's SMS
 * inbox from that moment, lists the messages found and imports them into the transaction queue,
 * optionally under a chosen card. Five text fields, or the quick day chips, feed
 * jalaliToEpochMillis, and its null result disables the scan and can show an error. Scan results,
 * the scanning and backfilling flags, progress and cards all come from TransactionsViewModel.ui,
 * while the sheet itself only calls scanInbox and importScanned. When READ_SMS is missing,
 * startScan parks the start time in pendingScan and requests the permission, and the launcher
 * callback resumes the scan.
 */
package ir.sellalor.android.ui.transactions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.sellalor.android.core.sms.faEpoch
import ir.sellalor.android.core.sms.jalaliDateOf
import ir.sellalor.android.core.sms.jalaliMonthNames
import ir.sellalor.android.core.sms.jalaliToEpochMillis
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.ErrorText
import ir.sellalor.android.ui.common.Toasts
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackfillSheet(viewModel: TransactionsViewModel, onClose: () -> Unit) {
    val state by viewModel.ui.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Today's date is computed once and kept across recompositions, while rememberSaveable keeps
    // the typed fields across configuration changes.
    val today = remember { jalaliDateOf(System.currentTimeMillis()) }
    var year by rememberSaveable { mutableStateOf(today.first.toString()) }
    var month by rememberSaveable { mutableStateOf(today.second.toString()) }
    var day by rememberSaveable { mutableStateOf(today.third.toString()) }
    // Hour and minute default to zero, so the default start is midnight of today.
    var hour by rememberSaveable { mutableStateOf("0") }
    var minute by rememberSaveable { mutableStateOf("0") }

    // num converts to ASCII digits and drops everything else, and cap then truncates; for example
    // "۱۴۰۳a5" becomes "14035", and cap(…, 4) gives "1403".
    fun num(s: String) = s.toEnDigits().filter { it.isDigit() }
    fun cap(s: String, n: Int) = num(s).take(n)

    // A blank or unparseable field becomes -1 and is still passed to jalaliToEpochMillis, whose
    // null result gates the preview, the error and the scan button.
    val y = year.toEnDigits().toIntOrNull() ?: -1
    val mo = month.toEnDigits().toIntOrNull() ?: -1
    val d = day.toEnDigits().toIntOrNull() ?: -1
    val h = hour.toEnDigits().toIntOrNull() ?: -1
    val mi = minute.toEnDigits().toIntOrNull() ?: -1

    // The invalid-date error is shown only once every field is non-blank, so a half-typed date is
    // not flagged.
    val allFilled = listOf(year, month, day, hour, minute).all { it.isNotBlank() }
    val startMillis = jalaliToEpochMillis(y, mo, d, h, mi)

    // درخواست مجوز SMS → اسکن صندوق ورودی.
    val pendingScan = remember { mutableStateOf<Long?>(null) }
    // The callback reads and clears pendingScan before acting, so a stored start time is used at
    // most once. A grant with no stored time does nothing, and a denial shows a toast.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val m = pendingScan.value
        pendingScan.value = null
        if (granted && m != null) viewModel.scanInbox(m)
        else if (!granted) Toasts.error("برای خواندن صندوق پیامک، دسترسی SMS لازم است")
    }
    fun setDaysAgo(daysAgo: Int) {
        // The Long literal makes the multiplication 64-bit: 30 days is 2,592,000,000 ms, which
        // exceeds Int.MAX_VALUE. Whole 24-hour steps are subtracted from now and then converted to
        // a Jalali date.
        val jd = jalaliDateOf(System.currentTimeMillis() - daysAgo * 86_400_000L)
        year = jd.first.toString(); month = jd.second.toString(); day = jd.third.toString()
        // The time is reset so the chip's start is midnight of the chosen day.
        hour = "0"; minute = "0"
    }

    AppModalSheet(title = "خواندن پیامک‌های صندوق", onClose = onClose) {
        Text(
            "همه‌ی پیامک‌های شماره‌های تعریف‌شده، از این تاریخ به بعد از صندوق پیامک گوشی خوانده و وارد صف تراکنش‌ها می‌شوند.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))

        // ✅ chip سریع
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip carries its days-ago offset, so "Today" is 0 and rewrites the fields with
            // today's date at 00:00.
            listOf("امروز" to 0, "دیروز" to 1, "۳ روز اخیر" to 3, "۷ روز اخیر" to 7, "۳۰ روز اخیر" to 30).forEach { (label, days) ->
                Surface(
                    modifier = Modifier.clickable { setDaysAgo(days) },
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text(label, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // ✅ سال/ماه/روز + ساعت/دقیقه
        val numOpt = KeyboardOptions(keyboardType = KeyboardType.Number)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The year is capped at four digits and every other field at two, so out-of-range
            // values such as month 13 still reach jalaliToEpochMillis.
            AppTextField(year, { year = cap(it, 4) }, "سال", Modifier.weight(1.3f), keyboardOptions = numOpt)
            AppTextField(month, { month = cap(it, 2) }, "ماه", Modifier.weight(1f), keyboardOptions = numOpt)
            AppTextField(day, { day = cap(it, 2) }, "روز", Modifier.weight(1f), keyboardOptions = numOpt)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppTextField(hour, { hour = cap(it, 2) }, "ساعت", Modifier.weight(1f), keyboardOptions = numOpt)
            AppTextField(minute, { minute = cap(it, 2) }, "دقیقه", Modifier.weight(1f), keyboardOptions = numOpt)
        }
        // The mo range check guards the jalaliMonthNames[mo - 1] lookup; month 1 reads index 0.
        if (startMillis != null && mo in 1..12) {
            Spacer(Modifier.height(10.dp))
            // Formatting with Locale.US fixes the digits and zero-padding whatever the device
            // locale (9 and 5 give "09:05") before the string goes to fa().
            val t = "%02d:%02d".format(Locale.US, h, mi).fa()
            Text("از ${d.faNum()} ${jalaliMonthNames[mo - 1]} ${y.faNum()}، ساعت $t به بعد",
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        // Passing null hides the error text.
        ErrorText(if (allFilled && startMillis == null) "تاریخ یا ساعت نامعتبر است" else null)
        Spacer(Modifier.height(8.dp))

        // The button stays disabled while an import is running and shows its spinner while a scan
        // is in progress.
        AppButton(
            "جستجو در صندوق پیامک", BackfillStartScan(startMillis, ctx, viewModel, perm, pendingScan), Modifier.fillMaxWidth(),
            enabled = startMillis != null && !state.backfilling, loading = state.scanning,
            icon = Icons.Default.ManageSearch,
        )

        val found = state.scanResults
        // A null scanResults hides the whole results section, while an empty list shows the empty
        // state instead.
        if (found != null) {
            Spacer(Modifier.height(14.dp))
            if (found.isEmpty()) {
                EmptyState(Icons.Default.History, "پیامکی پیدا نشد", "از این تاریخ به بعد پیامکی از شماره‌های تعریف‌شده در صندوق نیست")
            } else {
                Text("${found.size.faNum()} پیامک پیدا شد:", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // The list is capped at 260dp and scrolls inside the sheet, so many messages do
                // not push the import controls off-screen.
                Column(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    found.forEach { sms ->
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        ) {
                            Column(Modifier.fillMaxWidth().padding(10.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(sms.sender, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                    Spacer(Modifier.weight(1f))
                                    Text(sms.date.faEpoch(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(sms.body, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                                sms.amountRial?.let { r ->
                                    Spacer(Modifier.height(4.dp))
                                    // Amounts are held in rial; a multiple of ten is shown in
                                    // toman, so 1,250,000 rial reads 125,000 toman, and 12,345
                                    // stays 12,345 rial.
                                    val txt = if (r % 10L == 0L) "${(r / 10L).faNum()} تومان" else "${r.faNum()} ریال"
                                    Text(txt, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Only active cards are offered as targets.
                val activeCards = state.cards.filter { it.isActive }
                val prog = state.backfillProgress
                val inserting = state.backfilling
                // While backfillProgress is set, the label shows inserted-of-total, for example 3
                // of 20; otherwise it shows how many messages will be queued.
                val progLabel = if (prog != null) "در حال درج ${prog.first.faNum()} از ${prog.second.faNum()}" else
                    "درج ${found.size.faNum()} پیامک در صف"
                if (activeCards.isNotEmpty()) {
                    // chosen separates "nothing picked yet" from an explicit pick, and the "no
                    // card" option is stored as 0L in selected.
                    var selected by remember { mutableStateOf<Long?>(null) }
                    var chosen by remember { mutableStateOf(false) }
                    var cardErr by remember { mutableStateOf(false) }
                    Text("به کدام کارت اضافه شود؟ *",
                        color = if (cardErr) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                        activeCards.forEach { c ->
                            CardChip(c.title, chosen && selected == c.id) {
                                selected = c.id; chosen = true; cardErr = false
                            }
                        }
                        CardChip("بدون کارت", chosen && selected == 0L) {
                            selected = 0L; chosen = true; cardErr = false
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Pressing import without a pick turns the prompt red instead of importing;
                    // otherwise the selected id and onClose go to importScanned.
                    AppButton(progLabel, {
                        if (!chosen) cardErr = true else
                            viewModel.importScanned(selected, onClose)
                    }, Modifier.fillMaxWidth(), loading = inserting)
                } else {
                    // With no active cards, the import goes ahead with a null card and no prompt.
                    AppButton(progLabel, { viewModel.importScanned(null, onClose) },
                        Modifier.fillMaxWidth(), loading = inserting)
                }
            }
        }
    }
}

/**
 * Starts an inbox scan from millis, or does nothing when millis is null. If READ_SMS is already
 * granted it calls scanInbox directly. Otherwise it stores millis in pendingScan and launches the
 * permission request, and the launcher's callback in BackfillSheet finishes or abandons the scan.
 * pendingScan must be the same state the launcher callback reads, or a granted request will not
 * start the scan.
 */
internal fun startScan(
    millis: Long?,
    ctx: Context,
    viewModel: TransactionsViewModel,
    perm: ManagedActivityResultLauncher<String, Boolean>,
    pendingScan: MutableState<Long?>,
) {
    if (millis == null) return
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_SMS) ==
        PackageManager.PERMISSION_GRANTED
    ) viewModel.scanInbox(millis)
    else { pendingScan.value = millis; perm.launch(Manifest.permission.READ_SMS) }
}
