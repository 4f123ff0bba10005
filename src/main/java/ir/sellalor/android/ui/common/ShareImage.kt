/*
 * Saves a bitmap as a PNG in a receipts folder under the app cache, then offers it to other apps
 * through the system share chooser using a FileProvider content URI. The file name joins the
 * raffle name with the current time in milliseconds, so sharing the same raffle twice writes two
 * separate files.
 */
package ir.sellalor.android.ui.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/** Write the captured receipt bitmap to cache and open the share sheet (FileProvider). */
internal fun shareImage(ctx: Context, bmp: Bitmap, raffleName: String) {
    // The result of mkdirs is ignored because it is false whenever the folder already exists. A
    // folder that truly cannot be created surfaces later as an exception from FileOutputStream.
    val dir = File(ctx.cacheDir, "receipts").apply { mkdirs() }
    // Path separators in the raffle name would point outside the receipts directory.
    val file = File(dir, "receipt-${raffleName.replace('/', '_')}-${System.currentTimeMillis()}.png")
    // PNG ignores the quality argument, so 100 has no effect.
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must match a FileProvider registered for this package whose paths cover
    // cache/receipts. Otherwise this call throws.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI without any storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(intent, "اشتراک تصویر رسید"))
}
