/*
 * Holds the organization settings screen state in a single StateFlow and runs every server call
 * inside viewModelScope. load fetches the organization, members, prize profiles, coin packages,
 * seller stats, bot settings and transaction settings in sequence, then merges them into the state
 * in one step. After a successful member toggle or removal, load runs again; a successful bot save
 * re-fetches only the bot settings. The UI edits branding fields through update and sends them
 * with saveBranding. The buyingPackageId and botBusy flags block repeat calls, and a payment URL
 * stays in the state until consumePaymentUrl clears it.
 */
package ir.sellalor.android.ui.org

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.core.network.msg
import ir.sellalor.android.core.network.ok
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.autobuy.AutoBuyApi
import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.data.model.Member
import ir.sellalor.android.data.org.OrgApi
import ir.sellalor.android.data.org.WalletStore
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.data.transaction.TransactionApi
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrgSettingsViewModel(
    private val api: OrgApi,
    private val prizeApi: PrizeApi,
) : ViewModel() {
    private val _ui = MutableStateFlow(OrgSettingsUiState())
    val ui: StateFlow<OrgSettingsUiState> = _ui.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The calls run one after another in one coroutine, so the state changes only after all of
        // them have returned.
        viewModelScope.launch {
            val org = api.myOrganization()
            val members = api.members()
            val profiles = prizeApi.prizeProfiles()
            WalletStore.refresh()
            val packages = api.coinPackages()
            // associateBy keeps the last entry when two stats share a sellerUserId.
            val sellerStats = RaffleApi.sellerStats().associateBy { it.sellerUserId }
            val botSettings = AutoBuyApi.settings()
            val txSettings = TransactionApi.settings()
            val cards = TransactionApi.cards()
            // copy keeps the busy and payment fields that load does not fetch. receiptTemplate
            // falls back to "inline" and txCardsCount to 0 when their source is null.
            _ui.update {
                it.copy(
                    org = org,
                    members = members,
                    profiles = profiles,
                    loading = false,
                    logoUrl = org?.logoUrl.orEmpty(),
                    faviconUrl = org?.faviconUrl.orEmpty(),
                    primaryColor = org?.primaryColor.orEmpty(),
                    supportPhone = org?.supportPhone.orEmpty(),
                    receiptHeader = org?.receiptHeader.orEmpty(),
                    receiptFooter = org?.receiptFooter.orEmpty(),
                    receiptTemplate = org?.receiptTemplate ?: "inline",
                    packages = packages,
                    statsBySeller = sellerStats,
                    botSettings = botSettings,
                    txSettings = txSettings,
                    txCardsCount = cards?.size ?: 0,
                )
            }
        }
    }

    /**
     * The block gets the current state and its return value replaces it atomically, so concurrent
     * edits are not lost.
     */
    fun update(block: (OrgSettingsUiState) -> OrgSettingsUiState) = _ui.update(block)

    fun refreshPackages() {
        viewModelScope.launch {
            val packages = api.coinPackages()
            _ui.update { it.copy(packages = packages) }
        }
    }

    fun saveBranding() {
        viewModelScope.launch {
            // The snapshot is taken when the coroutine starts, so edits made after this point are
            // not part of the request.
            val s = _ui.value
            // Blank fields are sent as null. For example, a primaryColor of "  " goes out as null,
            // while receiptTemplate is always sent as stored.
            val result = api.updateBranding(
                logoUrl = s.logoUrl.ifBlank { null },
                faviconUrl = s.faviconUrl.ifBlank { null },
                primaryColor = s.primaryColor.ifBlank { null },
                supportPhone = s.supportPhone.ifBlank { null },
                receiptHeader = s.receiptHeader.ifBlank { null },
                receiptFooter = s.receiptFooter.ifBlank { null },
                receiptTemplate = s.receiptTemplate,
            )
            if (result.isSuccess) Toasts.success("برندینگ ذخیره شد") else Toasts.error(result.message)
        }
    }

    fun toggleMember(m: Member) {
        viewModelScope.launch {
            // The new value is the inverse of isActive on the Member that was passed in, not a
            // value re-read from the server.
            val result = api.setMemberActive(m.id, !m.isActive)
            if (result.isSuccess) {
                Toasts.success("به‌روزرسانی شد")
                // A full reload keeps the member list in line with the server after the change.
                load()
            } else Toasts.error(result.message)
        }
    }

    fun removeMember(m: Member) {
        viewModelScope.launch {
            val result = api.removeMember(m.id)
            if (result.isSuccess) {
                Toasts.success("اپراتور حذف شد")
                load()
            } else Toasts.error(result.message)
        }
    }

    fun buyPackage(p: CoinPackage) {
        // While a purchase is pending, further calls return at once. The id is cleared as soon as
        // startCoinPurchase returns, whatever the outcome.
        if (_ui.value.buyingPackageId != null) return
        viewModelScope.launch {
            _ui.update { it.copy(buyingPackageId = p.id) }
            val res = api.startCoinPurchase(p.id)
            _ui.update { it.copy(buyingPackageId = null) }
            // res may be null. A purchase succeeds only if ok() holds and the paymentUrl field is
            // non-blank; otherwise msg supplies the error text, falling back to the given message.
            val url = res?.valueObject()?.optString("paymentUrl")
            if (res.ok() && !url.isNullOrBlank())
                _ui.update { it.copy(paymentUrlToOpen = url) }
            else Toasts.error(res.msg("خطا در اتصال به درگاه پرداخت"))
        }
    }

    /**
     * Resets paymentUrlToOpen to null so the same URL is not acted on again once the UI has handled it.
     */
    fun consumePaymentUrl() = _ui.update { it.copy(paymentUrlToOpen = null) }

    fun refreshBot() {
        viewModelScope.launch {
            _ui.update { it.copy(botSettings = AutoBuyApi.settings()) }
        }
    }

    fun saveBotSettings(
        autoBuyEnabled: Boolean,
        cardNumber: String,
        cardHolder: String,
        topUpSuggestions: String,
        reviewerUserId: Long? = null,
        manualPaymentReview: Boolean? = null,
        topUpTtlMinutes: Int? = null,
        paymentFooter: String? = null,
        rejectFooter: String? = null,
    ) {
        // botBusy blocks a second save while one is running. It is reset after updateSettings
        // returns, whether or not the save succeeded.
        if (_ui.value.botBusy) return
        viewModelScope.launch {
            _ui.update { it.copy(botBusy = true) }
            // Only the card number and card holder are trimmed. Null optional arguments are passed
            // through as null.
            val result = AutoBuyApi.updateSettings(
                autoBuyEnabled,
                cardNumber.trim(),
                cardHolder.trim(),
                topUpSuggestions,
                reviewerUserId,
                manualPaymentReview,
                topUpTtlMinutes,
                paymentFooter,
                rejectFooter,
            )
            _ui.update { it.copy(botBusy = false) }
            if (result.isSuccess) {
                Toasts.success(result.message ?: "تنظیمات ربات ذخیره شد")
                // refreshBot starts its own coroutine to re-fetch the settings, so this coroutine
                // does not wait for it.
                refreshBot()
            } else Toasts.error(result.message)
        }
    }
}
