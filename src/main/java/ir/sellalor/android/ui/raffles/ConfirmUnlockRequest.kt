/*
 * No-argument callback that writes its raffle into the shared confirmUnlock state, replacing any
 * earlier raffle.
 */
package ir.sellalor.android.ui.raffles

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.model.Raffle

internal class ConfirmUnlockRequest(
    private val raffle: Raffle,
    private val confirmUnlock: MutableState<Raffle?>
) : () -> Unit {
    override fun invoke() {
        confirmUnlock.value = raffle
    }
}
