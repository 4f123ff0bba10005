package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.BotChatMessage
import ir.sellalor.android.data.model.BuyerWallet
import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.model.TopUpListPage
import ir.sellalor.android.data.model.TopUpRequest
import ir.sellalor.android.data.model.WalletLedgerItem

/** وضعیت رابط کاربری صفحه خرید خودکار. */
data class AutoBuyUiState(
    val tab: AutoBuyTab = AutoBuyTab.Requests,

    // درخواست‌های شارژ
    val reqStatus: String = "claimed",
    val requests: List<TopUpRequest> = emptyList(),
    val counts: TopUpListPage? = null,
    val reqLoading: Boolean = true,
    val expanded: Set<Long> = emptySet(),
    val busy: Set<Long> = emptySet(),

    // مودال‌های درخواست
    val matchTarget: TopUpRequest? = null,
    val suggestions: List<OrgTransaction>? = null,
    val resolveTarget: Pair<TopUpRequest, Boolean>? = null,
    val factorReceipt: Pair<SellResult, Int>? = null,
    val cancelFactor: TopUpRequest? = null,
    val pendingCoinCancel: TopUpRequest? = null,
    val pendingCoinCancelMsg: String? = null,
    val pendingCoinRefundWallet: Boolean = true,

    // کیف‌ها
    val wallets: List<BuyerWallet> = emptyList(),
    val walletsLoading: Boolean = true,
    val walletsPage: Int = 1,
    val walletsTotal: Int = 0,
    val walletsLoadingMore: Boolean = false,
    val walletSearch: String = "",

    // مودال‌های کیف
    val ledgerOf: BuyerWallet? = null,
    val ledger: List<WalletLedgerItem>? = null,
    val adjustOf: BuyerWallet? = null,
    val chatOf: BuyerWallet? = null,
    val chat: List<BotChatMessage>? = null,
    val chatLoadingOlder: Boolean = false,
    val chatHasMore: Boolean = false,
)
