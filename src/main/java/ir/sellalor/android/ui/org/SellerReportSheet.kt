/*
 * Shows a modal sheet that reports each seller's sold codes, invoices and amounts, filtered by a
 * period tab and an optional raffle picked from a dropdown. One effect loads active and archived
 * raffles once to fill the menu. A second effect refetches seller stats whenever the period or the
 * raffle changes. The stats rows are padded with zero rows for active members missing from the
 * response, summed into a totals line, and drawn through SellerRow. Each row's expanded state
 * lives in the parent's selectedSellers set, keyed by seller user id.
 */
package ir.sellalor.android.ui.org

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.faMobile
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.data.model.Member
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.SellerStatsRow
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.LoadingBox
import ir.sellalor.android.ui.common.SegmentedTabs
import kotlin.text.take

private val ReportAmber = Color(0xFFB45309)
private val ReportAmberLight = Color(0xFFFEF3C7)

@Composable
fun SellerReportSheet(members: List<Member>, onClose: () -> Unit) {
    // The period key of the selected tab, sent unchanged to sellerStats; its initial value matches
    // the first SegmentedTabs item.
    var period by remember { mutableStateOf("this-month") }
    // 0 means no raffle filter: the stats call gets null, and the label falls back to the
    // all-periods text when find matches nothing.
    var raffleId by remember { mutableStateOf(0L) }
    var raffles by remember { mutableStateOf<List<Raffle>>(emptyList()) }
    // null means a request is in flight and shows LoadingBox; an empty list instead leads to the
    // empty or zero-row display.
    var rows by remember { mutableStateOf<List<SellerStatsRow>?>(null) }
    // Holds the user ids of expanded rows and is not cleared when the filters change, so an
    // expanded seller stays open after a reload.
    var selectedSellers by remember { mutableStateOf<Set<Long>>(emptySet()) }

    // Keyed on Unit, so it runs once while the sheet stays in composition; active raffles come
    // first in the menu, followed by archived ones.
    LaunchedEffect(Unit) {
        raffles = RaffleApi.raffles("active") + RaffleApi.raffles("archived")
    }
    LaunchedEffect(period, raffleId) {
        // Clearing first makes the loader replace stale figures. If period or raffleId changes
        // mid-request, Compose cancels and restarts this effect, so the older response is never
        // assigned.
        rows = null
        // takeIf turns 0, or any non-positive id, into null; for example raffleId 0 with the
        // default tab calls sellerStats(null, "this-month").
        rows = RaffleApi.sellerStats(raffleId.takeIf { it > 0 }, period)
    }

    // فروشندگانی که فروشی ندارند هم با مقدار صفر نمایش داده می‌شوند؛ فقط اعضای فعال.
    val displayRows = remember(rows, members) {
        // Example: the server returns only seller 5, and the members are 5 (active), 7 (active)
        // and 9 (inactive). The result is row 5 followed by a zero row for 7, and 9 is dropped.
        // Server order is kept and zero rows go last.
        rows?.let { list ->
            val seen = list.mapTo(HashSet()) { it.sellerUserId }
            val zero = members.filter { it.isActive && it.userId !in seen }.map {
                // All counts and the amount are zero, and the breakdown is empty, so SellerRow
                // makes this row non-clickable and shows no arrow.
                SellerStatsRow(it.userId, it.name, it.mobile, 0, 0, 0, 0L, emptyList())
            }
            list + zero
        } ?: emptyList()
    }

    AppModalSheet("گزارش فروش اپراتورها", onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SegmentedTabs(
                items = listOf("this-month" to "این ماه", "prev-month" to "ماه قبل", "all" to "همه"),
                selected = period, onSelect = { period = it },
            )
            // فیلتر دوره
            var raffleMenu by remember { mutableStateOf(false) }
            // Label for the dropdown trigger: the chosen raffle's name, or the all-periods text.
            val current = raffles.find { it.id == raffleId }?.name ?: "همه‌ی دوره‌ها"
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                        .clickable { raffleMenu = true }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(current, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    Icon(Icons.Filled.ArrowDropDown, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Dismissing the menu closes it without changing the filter.
                DropdownMenu(raffleMenu, { raffleMenu = false }) {
                    // Resetting raffleId to 0 restarts the stats effect with no raffle filter.
                    DropdownMenuItem(text = { Text("همه‌ی دوره‌ها") }, onClick = { raffleId = 0; raffleMenu = false })
                    raffles.forEach { DropdownMenuItem(text = { Text(it.name) }, onClick = { raffleId = it.id; raffleMenu = false }) }
                }
            }

            when {
                rows == null -> LoadingBox()
                // Reached only after loading, when the server returned no rows and no active
                // member lacks one.
                displayRows.isEmpty() -> EmptyState(Icons.Filled.BarChart, "فروشی در این بازه ثبت نشده", "بازه یا دوره‌ی دیگری را امتحان کنید")
                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // soldCount is widened to Long before summing so the total matches the Long
                    // amount sum and can't overflow Int.
                    val totalSold = displayRows.sumOf { it.soldCount.toLong() }
                    val totalAmount = displayRows.sumOf { it.totalAmount }
                    Text(
                        "مجموع: ${faNum(totalSold)} کد · ${faNum(totalAmount)} تومان",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    displayRows.forEach { row ->
                        SellerRow(row, selectedSellers.contains(row.sellerUserId)) {
                            // Toggles membership: a second tap on the same seller removes the id
                            // and collapses the row.
                            selectedSellers = if (selectedSellers.contains(row.sellerUserId)) selectedSellers - row.sellerUserId
                            else selectedSellers + row.sellerUserId
                        }
                    }
                    Text(
                        "کدهای آزادشده بعد از فروش در شمارش لحاظ نمی‌شوند",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    )
                }
            }
        }
    }
}

/**
 * Draws one seller card: an initial badge, name and mobile, this-month and overall counts, and,
 * when expanded, one line per raffle from byRaffle.
 */
@Composable
private fun SellerRow(row: SellerStatsRow, expanded: Boolean, onToggle: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = row.byRaffle.isNotEmpty(), onClick = onToggle)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(38.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Uses the name's first character, or "؟" when the name is null; an empty name
                    // gives an empty badge.
                    Text(row.sellerName?.take(1) ?: "؟", color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(row.sellerName ?: "—", style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold)
                    Text(row.sellerMobile.faMobile(), style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // This badge always shows thisMonthSold, whatever period tab is selected.
                    Text(
                        "این ماه: ${faNum(row.thisMonthSold)} کد",
                        style = MaterialTheme.typography.labelSmall,
                        color = ReportAmber,
                        modifier = Modifier
                            .background(ReportAmberLight, RoundedCornerShape(50))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                    Spacer(Modifier.height(3.dp))
                    // These overall counts reflect the chosen period and raffle, since they come
                    // from the refetched row.
                    Text("${faNum(row.soldCount)} کد · ${faNum(row.purchaseCount)} فاکتور",
                        style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    // The amount line is hidden at zero or below, so zero-filled rows show only
                    // counts.
                    if (row.totalAmount > 0) Text("${faNum(row.totalAmount)} تومان",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The arrow appears under the same condition that enables the click, so it only
                // marks rows that can actually expand.
                if (row.byRaffle.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Icon(if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Each per-raffle entry gets a divider above it, including the first, which separates
            // the breakdown from the summary row.
            if (expanded) row.byRaffle.forEach { s ->
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(s.raffleName, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                    Text("${faNum(s.soldCount)} کد · ${faNum(s.purchaseCount)} فاکتور",
                        style = MaterialTheme.typography.labelSmall)
                    // Per-raffle amounts follow the same rule as the row total: they are omitted
                    // unless positive.
                    if (s.amount > 0) {
                        Spacer(Modifier.width(6.dp))
                        Text("${faNum(s.amount)} تومان", style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
