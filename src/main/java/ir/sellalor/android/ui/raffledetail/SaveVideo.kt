/*
 * Writes a video file to a content Uri off the main thread. It reports the outcome through a
 * success toast plus onClose, or through errorState, so callers see either a close or an error,
 * never both.
 */
package ir.sellalor.android.ui.raffledetail

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ir.sellalor.android.ui.common.Toasts
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVideoToUri(
    context: Context,
    uri: Uri,
    file: File,
    errorState: MutableState<String?>,
    onClose: () -> Unit
) {
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // A null output stream counts as failure without throwing.
            val out = context.contentResolver.openOutputStream(uri) ?: return@runCatching false
            // use closes both streams even when copyTo throws. The runCatching block then still
            // reports false.
            out.use { stream ->
                FileInputStream(file).use { inp -> inp.copyTo(stream) }
            }
            true
        }.getOrDefault(false)
    }
    if (ok) {
        Toasts.success("ویدیو در گوشی ذخیره شد")
        // onClose is called only after the bytes were fully copied.
        onClose()
    } else {
        errorState.value = "ذخیره فایل ناموفق بود"
    }
}
