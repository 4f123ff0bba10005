/*
 * Gathers into one immutable data class what an organization settings screen shows: the loaded
 * organization, members and prize profiles, editable branding and receipt fields, open dialogs,
 * coin-package purchase and payment state, seller stats, and bot and transaction settings.
 */
package ir.sellalor.android.ui.org

import ir.sellalor.android.data.model.BotSettings
import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.data.model.Member
import ir.sellalor.android.data.model.Organization
import ir.sellalor.android.data.model.PrizeProfile
import ir.sellalor.android.data.model.SellerStatsRow
import ir.sellalor.android.data.model.TxSettings

/**
 * Every field has a default, so a bare constructor call gives the first state: loading is true, no
 * dialog is open because the modal fields are null or false, edit fields are empty except
 * receiptTemplate, which starts as "inline", and lists and maps are empty.
 */
data class OrgSettingsUiState(
    val org: Organization? = null,
    val members: List<Member> = emptyList(),
    val profiles: List<PrizeProfile> = emptyList(),
    val loading: Boolean = true,
    // Edit
    val logoUrl: String = "",
    val faviconUrl: String = "",
    val primaryColor: String = "",
    val supportPhone: String = "",
    val receiptHeader: String = "",
    val receiptFooter: String = "",
    val receiptTemplate: String = "inline",
    // Modals / actions
    val addSellerOpen: Boolean = false,
    val editMember: Member? = null,
    val profileModal: PrizeProfile? = null,
    val profileNewOpen: Boolean = false,
    val packages: List<CoinPackage> = emptyList(),
    val buyingPackageId: Long? = null,
    val paymentUrlToOpen: String? = null,
    val statsBySeller: Map<Long, SellerStatsRow> = emptyMap(),
    val reportOpen: Boolean = false,
    val botSettings: BotSettings? = null,
    val botBusy: Boolean = false,
    val txSettings: TxSettings? = null,
    val txCardsCount: Int = 0
)
