/*
 * Immutable screen state whose defaults mean loading, no settings, no cards and SMS listening off.
 */
package ir.sellalor.android.ui.org

import ir.sellalor.android.data.model.OrgCard
import ir.sellalor.android.data.model.TxSettings

data class TxSmsCardsUiState(
    val loading: Boolean = true,
    val settings: TxSettings? = null,
    val cards: List<OrgCard> = emptyList(),
    val smsListening: Boolean = false
)
