/*
 * No-argument callback that writes its raffle into the shared confirmLock state, replacing any
 * earlier raffle.
 */
package ir.sellalor.android.ui.raffles

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.model.Raffle

internal class ConfirmLockRequest(
    private val raffle: Raffle,
    private val confirmLock: MutableState<Raffle?>
) : () -> Unit {
    override fun invoke() {
        confirmLock.value = raffle
    }
}
