package ir.sellalor.android.ui.raffledetail

import androidx.compose.ui.platform.Clipboard

import ir.sellalor.android.core.util.extractIranMobile
import ir.sellalor.android.ui.common.Toasts

/**
 * خواندن شماره از کلیپ‌بورد و ست کردن در فرم.
 */
internal suspend fun pasteMobileFromClipboard(clipboard: Clipboard, vm: SellViewModel) {
    // A null at any step of this chain gives null, and only the first clip item is read.
    val clip = clipboard.getClipEntry()?.clipData?.getItemAt(0)?.text?.toString()
    val number = normalizePastedMobile(clip)
    // An empty result shows an error toast and leaves the form's mobile unchanged.
    if (number.isEmpty()) Toasts.error("شماره‌ای در کلیپ‌بورد نیست") else vm.onMobileChange(number)
}

/** The mobile found in pasted text in its local 09… form, or "" when the text holds none. */
internal fun normalizePastedMobile(raw: String?): String = extractIranMobile(raw) ?: ""
