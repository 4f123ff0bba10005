package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Sets the resolve target for [req]. */
internal class SetResolveTarget(private val vm: AutoBuyViewModel, private val req: TopUpRequest) : (Boolean) -> Unit {
    override fun invoke(approve: Boolean) {
        // The approve flag is passed through unchanged with the captured request.
        vm.setResolveTarget(req, approve)
    }
}
