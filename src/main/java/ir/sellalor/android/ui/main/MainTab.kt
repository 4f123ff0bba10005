/*
 * Defines the main screen's tabs, each pairing a Persian display label with a Material icon.
 */
package ir.sellalor.android.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each constant's ordinal and the order of entries, so reordering
 * constants changes any position-based use.
 */
enum class MainTab(val label: String, val icon: ImageVector) {
    /**
     * The auto-mirrored icon flips horizontally in right-to-left layouts.
     */
    Raffles("دوره‌ها", Icons.AutoMirrored.Filled.List),
    Transactions("تراکنش‌ها", Icons.Default.Payment),
    AutoBuy("ربات", Icons.Default.SmartToy),
    MyCodes("کدهای من", Icons.Default.Star),
    Orgs("کسب‌وکارها", Icons.Default.Home),
    Billing("صورتحساب", Icons.Default.Receipt),
    OrgSettings("تنظیمات", Icons.Default.Settings),
    Profile("پروفایل", Icons.Default.Person),
}
