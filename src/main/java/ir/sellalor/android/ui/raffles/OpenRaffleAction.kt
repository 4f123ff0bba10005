package ir.sellalor.android.ui.raffles

import ir.sellalor.android.data.model.Raffle

/** Opens [raffle] through the screen's navigation callback. */
internal class OpenRaffleAction(
    private val onOpenRaffle: (Raffle) -> Unit,
    private val raffle: Raffle
) : () -> Unit {
    override fun invoke() {
        onOpenRaffle(raffle)
    }
}
