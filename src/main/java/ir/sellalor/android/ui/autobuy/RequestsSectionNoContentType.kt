package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Default `contentType` of the requests list `items()`: no content type. */
internal object RequestsSectionNoContentType : (TopUpRequest?) -> Any? {
    /**
     * Accepts a null request too and returns null for every input.
     */
    override fun invoke(request: TopUpRequest?): Any? = null
}
