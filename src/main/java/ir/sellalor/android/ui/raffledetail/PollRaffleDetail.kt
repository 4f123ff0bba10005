/*
 * Polls the view model every 25 seconds until its coroutine is cancelled.
 */
package ir.sellalor.android.ui.raffledetail

import kotlinx.coroutines.delay

internal suspend fun pollRaffleDetail(viewModel: RaffleDetailViewModel) {
    while (true) {
        // Waiting first means the first poll comes 25 seconds after start.
        delay(25_000)
        viewModel.poll()
    }
}
