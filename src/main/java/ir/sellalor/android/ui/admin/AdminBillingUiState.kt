/*
 * Holds one immutable snapshot of an admin billing screen: the selected tab, plus coin packages,
 * purchases, invoices, platform settings and organizations. Each data section pairs its list with
 * loading or loaded flags, and nullable fields hold the item an open sheet, dialog or action
 * targets, with null meaning nothing is open. The filter fields hold an organization id or null.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.data.model.CoinPurchase
import ir.sellalor.android.data.model.Invoice
import ir.sellalor.android.data.model.Organization
import ir.sellalor.android.data.model.PlatformSettings

/**
 * Loading flags default to true while loaded flags default to false, so a fresh state reads as in
 * progress with nothing fetched yet.
 */
data class AdminBillingUiState(
    val tab: BillingTab = BillingTab.Packages,
    val packages: List<CoinPackage> = emptyList(),
    val packagesLoading: Boolean = true,
    val packageSheetOpen: Boolean = false,
    val editingPackage: CoinPackage? = null,
    val deletePackageTarget: CoinPackage? = null,
    val purchases: List<CoinPurchase> = emptyList(),
    val purchasesLoading: Boolean = true,
    val purchasesLoaded: Boolean = false,
    val purchaseFilterOrg: Long? = null,
    val verifyingId: Long? = null,
    val forceTarget: CoinPurchase? = null,
    val invoices: List<Invoice> = emptyList(),
    val invoicesLoading: Boolean = true,
    val invoicesLoaded: Boolean = false,
    val invoiceFilterOrg: Long? = null,
    val createInvoiceOpen: Boolean = false,
    val invoiceAction: InvoiceAction? = null,
    val previewInvoice: Invoice? = null,
    val settings: PlatformSettings? = null,
    val settingsLoaded: Boolean = false,
    val orgs: List<Organization> = emptyList(),
    val orgsLoaded: Boolean = false,
)
