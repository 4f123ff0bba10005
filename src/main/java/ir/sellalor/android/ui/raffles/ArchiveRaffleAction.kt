package ir.sellalor.android.ui.raffles

import ir.sellalor.android.data.model.Raffle

/** The card's "آرشیو": keeps [raffle] in the archive. */
internal class ArchiveRaffleAction(
    private val viewModel: RafflesViewModel,
    private val raffle: Raffle
) : () -> Unit {
    override fun invoke() {
        viewModel.archive(raffle.id)
    }
}
