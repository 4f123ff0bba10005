/*
 * Immutable print configuration with column helpers; withCol returns a copy that replaces the
 * column with the given id and leaves the list unchanged if none matches.
 */
package ir.sellalor.android.core.print

/**
 * تنظیمات چاپ. هر تغییر یک copy تازه می‌سازد.
 */
data class PrintSettings(
    val groups: Int = 1,
    val rowsPerPage: Int = 30,
    val fontScale: Float = 1f,
    val sideMarginMm: Float = 20f,
    val columns: List<PrintColumnCfg> = defaultColumns(),
) {
    val visibleCols: List<PrintColumnCfg> get() = columns.filter { it.visible }
    /**
     * Throws NoSuchElementException when no column has this id.
     */
    fun col(id: PrintColumnId): PrintColumnCfg = columns.first { it.id == id }
    fun withCol(id: PrintColumnId, new: PrintColumnCfg): PrintSettings =
        copy(columns = columns.map { if (it.id == id) new else it })

    companion object {
        /** همه ستون‌ها روشن جز موبایل. */
        fun defaultColumns(): List<PrintColumnCfg> = PrintColumnId.entries.map {
            PrintColumnCfg(it, visible = it != PrintColumnId.Mobile)
        }
    }
}
