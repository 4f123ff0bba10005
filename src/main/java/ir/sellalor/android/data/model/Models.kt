/*
 * Holds JSON helpers for the model parsers; the nullable readers give null for an absent or
 * explicit-null key, and str also turns blank text into null.
 */
package ir.sellalor.android.data.model

import org.json.JSONArray
import org.json.JSONObject

// ── Helpers برای JSON ────────────────────────────────────────────────────
fun JSONObject.str(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).ifBlank { null } else null

/**
 * A non-numeric value still yields 0, since only presence and null are checked.
 */
fun JSONObject.intOrNull(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

fun JSONObject.longOrNull(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name) else null

fun JSONArray.intList(): List<Int> = (0 until length()).map { optInt(it) }

/**
 * Elements that are not objects are dropped, so the result can be shorter than the array.
 */
fun <T> JSONArray.mapList(map: (JSONObject) -> T): List<T> =
    (0 until length()).mapNotNull { optJSONObject(it)?.let(map) }
