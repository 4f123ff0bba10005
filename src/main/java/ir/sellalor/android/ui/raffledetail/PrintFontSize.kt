package ir.sellalor.android.ui.raffledetail

// Print text size option; `scale` is a multiplier on the base font size.
internal enum class PrintFontSize(val label: String, val scale: Float) {
    /**
     * With a 20sp base size, Small gives 17.6sp and Large gives 23sp.
     */
    Small("ریز", 0.88f), Medium("متوسط", 1.0f), Large("درشت", 1.15f)
}
