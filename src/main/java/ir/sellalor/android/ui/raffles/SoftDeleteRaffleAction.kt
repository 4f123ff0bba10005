package ir.sellalor.android.ui.raffles

import ir.sellalor.android.data.model.Raffle

/** The card's "حذف": moves [raffle] to the deleted list, from where it can still be restored. */
internal class SoftDeleteRaffleAction(
    private val viewModel: RafflesViewModel,
    private val raffle: Raffle
) : () -> Unit {
    override fun invoke() {
        viewModel.softDelete(raffle.id)
    }
}
