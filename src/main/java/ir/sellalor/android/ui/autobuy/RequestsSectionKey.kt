package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Maps a requests list index to the key of the request at that index. */
internal class RequestsSectionKey(
    private val key: (TopUpRequest) -> Any,
    private val requests: List<TopUpRequest>,
) : (Int) -> Any {
    /**
     * index must lie within requests. The returned keys must be unique in the list.
     */
    override fun invoke(index: Int): Any = key(requests[index])
}
