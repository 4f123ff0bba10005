package ir.sellalor.android.ui.admin

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.core.content.FileProvider

import ir.sellalor.android.data.model.Invoice
import ir.sellalor.android.ui.common.Toasts
import java.io.File
import java.io.FileOutputStream

internal suspend fun sharePreviewInvoice(
    context: Context,
    layer: GraphicsLayer,
    invoice: Invoice,
    sharingDelegate: MutableState<Boolean>,
) {
    // Any failure while capturing or sharing shows one error toast instead of propagating.
    runCatching {
        val bitmap = layer.toImageBitmap().asAndroidBitmap()
        shareInvoiceImage(context, bitmap, "invoice-${invoice.invoiceNumber}")
    }.onFailure {
        Toasts.error("ساخت تصویر ناموفق بود")
    }
    // Runs after success or failure, so the sharing flag is always reset.
    sharingDelegate.value = false
}

/**
 * Writes [bitmap] as "[name].png" under cache/receipts, the folder the app's FileProvider serves,
 * and opens the share sheet on it.
 */
internal fun shareInvoiceImage(context: Context, bitmap: Bitmap, name: String) {
    val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
    // Path separators in the name would point outside the receipts directory.
    val file = File(dir, "${name.replace('/', '_')}.png")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "اشتراک تصویر فاکتور"))
}
