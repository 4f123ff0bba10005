package ir.sellalor.android.ui.raffles

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.model.Raffle

/** Opens the edit form for [raffle]; the form saves nothing until it is submitted. */
internal class EditRaffleAction(
    private val raffle: Raffle,
    private val editing: MutableState<Raffle?>
) : () -> Unit {
    override fun invoke() {
        editing.value = raffle
    }
}
