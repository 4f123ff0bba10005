/*
 * Renders a captured graphics layer to a bitmap and shares it as an image named after the invoice
 * number, reporting any failure with an error toast.
 */
package ir.sellalor.android.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

import ir.sellalor.android.data.model.Invoice
import ir.sellalor.android.ui.common.Toasts
import ir.sellalor.android.ui.common.shareImage

internal suspend fun sharePreviewInvoice(
    context: Context,
    layer: GraphicsLayer,
    invoice: Invoice,
    sharing: MutableState<Boolean>,
) {
    runCatching {
        val bitmap = layer.toImageBitmap().asAndroidBitmap()
        shareImage(context, bitmap, "invoice-${invoice.invoiceNumber}")
    }.onFailure {
        Toasts.error("ساخت تصویر ناموفق بود")
    }
    // Cleared on success and failure alike, since runCatching keeps the error from escaping.
    sharing.value = false
}
