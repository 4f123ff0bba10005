package ir.sellalor.android.ui.raffles

import ir.sellalor.android.data.model.Raffle

/** The card's "بازیابی": puts an archived or deleted [raffle] back among the active ones. */
internal class RestoreRaffleAction(
    private val viewModel: RafflesViewModel,
    private val raffle: Raffle
) : () -> Unit {
    override fun invoke() {
        viewModel.restore(raffle.id)
    }
}
