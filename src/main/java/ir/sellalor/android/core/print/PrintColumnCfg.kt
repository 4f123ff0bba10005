package ir.sellalor.android.core.print

import org.json.JSONObject

/** One table column's saved config. */
data class PrintColumnCfg(
    val id: PrintColumnId,
    val visible: Boolean = true,
    val title: String = id.defaultTitle,
    val fontId: String = "mikhak",
    val sizePt: Float = 11f,
    val weight: Float = id.defaultWeight,
) {
    /**
     * The id is not written; fromJson receives it from the caller.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("v", visible).put("t", title).put("f", fontId)
        .put("s", sizePt.toDouble()).put("w", weight.toDouble())

    companion object {
        /** Parses one column; missing or blank parts fall back to defaults, size and weight are clamped. */
        fun fromJson(id: PrintColumnId, o: JSONObject): PrintColumnCfg = PrintColumnCfg(
            id = id,
            visible = o.optBoolean("v", true),
            title = o.optString("t").ifBlank { id.defaultTitle },
            fontId = o.optString("f").ifBlank { "mikhak" },
            sizePt = o.optDouble("s", 11.0).toFloat().coerceIn(6f, 26f),
            weight = o.optDouble("w", id.defaultWeight.toDouble()).toFloat().coerceIn(0.1f, 100f),
        )
    }
}
