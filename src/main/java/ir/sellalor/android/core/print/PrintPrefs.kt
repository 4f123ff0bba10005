/*
 * Persists PrintSettings as one JSON string in a private SharedPreferences file. save writes every
 * field as given, and load parses it back, clamping each number into its allowed range and
 * rebuilding columns in enum order.
 */
package ir.sellalor.android.core.print

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * ذخیرهٔ تنظیمات چاپ (SharedPreferences، کلید json). ستون‌ها به ترتیب
 * [PrintColumnId] خوانده می‌شوند؛ اگر خواندن خطا بدهد، پیش‌فرض برمی‌گردد.
 */
object PrintPrefs {
    private const val PREF = "print_settings"
    private const val KEY = "json"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun load(ctx: Context): PrintSettings {
        // When nothing has been saved yet, the defaults are returned.
        val raw = prefs(ctx).getString(KEY, null) ?: return PrintSettings()
        return runCatching {
            val root = JSONObject(raw)
            val colsObj = root.optJSONObject("cols")
            PrintSettings(
                groups = root.optInt("groups", 1).coerceIn(1, 3),
                rowsPerPage = root.optInt("rows", 30).coerceIn(1, 80),
                fontScale = root.optDouble("scale", 1.0).toFloat().coerceIn(0.7f, 1.4f),
                sideMarginMm = root.optDouble("marginMm", 20.0).toFloat().coerceIn(0f, 60f),
                columns = PrintColumnId.entries.map { id ->
                    colsObj?.optJSONObject(id.key)?.let { PrintColumnCfg.fromJson(id, it) }
                        ?: PrintColumnCfg(id, visible = id != PrintColumnId.Mobile)
                },
            )
        }.getOrElse { PrintSettings() }
    }

    fun save(ctx: Context, s: PrintSettings) {
        val colsObj = JSONObject()
        s.columns.forEach { colsObj.put(it.id.key, it.toJson()) }
        val root = JSONObject()
            .put("groups", s.groups)
            .put("rows", s.rowsPerPage)
            .put("scale", s.fontScale)
            .put("marginMm", s.sideMarginMm)
            .put("cols", colsObj)
        // apply writes asynchronously, so save returns before the data reaches disk.
        prefs(ctx).edit().putString(KEY, root.toString()).apply()
    }
}
