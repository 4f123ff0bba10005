package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Maps a requests list index to the content type of the request at that index. */
internal class RequestsSectionContentType(
    private val contentType: (TopUpRequest) -> Any?,
    private val requests: List<TopUpRequest>,
) : (Int) -> Any? {
    /**
     * index must be valid for requests, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(requests[index])
}
