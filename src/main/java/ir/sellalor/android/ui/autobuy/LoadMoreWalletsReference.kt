package ir.sellalor.android.ui.autobuy

/**
 * A new instance made on each recomposition still equals the previous one, because equality
 * depends only on the receiver.
 */
internal class LoadMoreWalletsReference(
    private val receiver: AutoBuyViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.loadMoreWallets()
    }

    // Equal for the same view model, like a bound function reference.
    override fun equals(other: Any?): Boolean =
        other is LoadMoreWalletsReference && other.receiver == receiver

    override fun hashCode(): Int = receiver.hashCode()
}
