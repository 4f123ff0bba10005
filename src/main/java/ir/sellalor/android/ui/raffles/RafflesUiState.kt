/*
 * State of the raffle list screen; the defaults mean a first load of Active raffles with the list
 * still empty.
 */
package ir.sellalor.android.ui.raffles

import ir.sellalor.android.data.model.Raffle

data class RafflesUiState(
    val viewMode: RaffleViewMode = RaffleViewMode.Active,
    val raffles: List<Raffle> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
)
