/*
 * Builds the print font families by reflecting over the bundled font resources, grouping names
 * after stripping a weight suffix and picking a regular and an optional bold resource for each
 * family. The list is computed lazily once and shared by label and typeface, which both match on
 * family id, sorted by id with mikhak first.
 */
package ir.sellalor.android.core.print

import android.content.Context
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import ir.sellalor.android.R

import java.util.Locale

/** فونت‌های داخلی برنامه (res/font) برای چاپ. */
object PrintFonts {

    data class PrintFont(
        val id: String,         // نام خانواده، مثلاً "vazirmatn"
        val label: String,
        val regular: Int,       // resId
        val bold: Int?,         // resId یا null
    )

    // برچسب نام‌های رایج (بقیه با prettify ساخته می‌شوند)
    private val labels = mapOf(
        "mikhak" to "",
        "bnazanin" to "B Nazanin", "b_nazanin" to "B Nazanin",
        "bmitra" to "B Mitra", "b_mitra" to "B Mitra",
        "vazirmatn" to "",
        "vazir" to "", "sahel" to "",
        "samim" to "", "shabnam" to "",
        "iransans" to "", "iran_sans" to "",
    )

    // پسوندهای وزن — حذف تا اسم خانواده در بیاید
    private val weightRe = Regex("(_|-)(bold|semibold|semi_bold|extrabold|extra_bold|medium|regular|light|black|thin|normal)$")

    val families: List<PrintFont> by lazy {
        /**
         * Each static int field of R.font is a font resource id; fields that cannot be read as
         * static ints throw and are dropped by runCatching.
         */
        val fields = R.font::class.java.declaredFields
        val entries = fields.mapNotNull { f ->
            runCatching { f.name to f.getInt(null) }.getOrNull()
        }
        entries.groupBy { (name, _) -> familyOf(name) }.map { (fam, group) ->
            val byWeight = group.associate { (name, id) -> weightOf(fam, name) to id }
            // The weight is what remains after removing the family prefix, e.g. "vazirmatn_bold"
            // gives "bold" and bare "vazirmatn" gives "", so a bare name counts as regular; with
            // no match, the shortest name in the group wins.
            val regular = byWeight["regular"] ?: byWeight[""] ?: byWeight["medium"] ?: byWeight["normal"]
                ?: group.minBy { it.first.length }.second
            val bold = byWeight["bold"] ?: byWeight["semibold"] ?: byWeight["extrabold"] ?: byWeight["black"]
            // Blank entries in labels fall back to prettify.
            PrintFont(fam, labels[fam]?.ifBlank { null } ?: prettify(fam), regular, bold)
        }.sortedBy { if (it.id == "mikhak") "" else it.id }
    }

    private fun familyOf(resName: String): String =
        resName.lowercase(Locale.ROOT).replace(weightRe, "")

    private fun weightOf(family: String, resName: String): String =
        resName.lowercase(Locale.ROOT).removePrefix(family).trim('_', '-')

    /**
     * Unknown ids still get a readable label, e.g. "iran_sans" becomes "Iran Sans".
     */
    fun label(id: String): String = families.firstOrNull { it.id == id }?.label ?: prettify(id)

    /** Typeface برای چاپ؛ اگر وزن bold در خانواده نباشد، bold سنتزی. */
    fun typeface(ctx: Context, id: String, bold: Boolean = false): Typeface {
        val f = families.firstOrNull { it.id == id } ?: return Typeface.DEFAULT
        return runCatching {
            // A null result or an exception from getFont ends in Typeface.DEFAULT; a bold request
            // for a family without a bold resource derives bold from the regular face.
            if (!bold) ResourcesCompat.getFont(ctx, f.regular)
            else f.bold?.let { ResourcesCompat.getFont(ctx, it) }
                ?: Typeface.create(ResourcesCompat.getFont(ctx, f.regular) ?: Typeface.DEFAULT, Typeface.BOLD)
        }.getOrNull() ?: Typeface.DEFAULT
    }

    private fun prettify(s: String): String =
        s.split('_', '-').joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }
}
