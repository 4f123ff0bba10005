/*
 * No-argument callback that writes its raffle into the shared confirmDelete state, replacing any
 * earlier raffle.
 */
package ir.sellalor.android.ui.raffles

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.model.Raffle

internal class ConfirmDeleteRequest(
    private val raffle: Raffle,
    private val confirmDelete: MutableState<Raffle?>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = raffle
    }
}
