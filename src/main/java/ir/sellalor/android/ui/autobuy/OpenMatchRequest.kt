/*
 * Callback that opens the match for one captured request through the view model.
 */
package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Opens the match for [req]. */
internal class OpenMatchRequest(private val vm: AutoBuyViewModel, private val req: TopUpRequest) : () -> Unit {
    override fun invoke() {
        vm.openMatch(req)
    }
}
