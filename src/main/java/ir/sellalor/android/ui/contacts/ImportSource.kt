package ir.sellalor.android.ui.contacts

/** Which device source the preview is currently built from. */
enum class ImportSource(val label: String) {
    /**
     * label is the text shown for this source.
     */
    PhoneContacts("مخاطبین گوشی"),
    CallLog("تماس‌های اخیر"),
}
