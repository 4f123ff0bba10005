package ir.sellalor.android.core.network

import ir.sellalor.android.data.model.str
import org.json.JSONArray
import org.json.JSONObject

/** `response?.isSuccess == true`-equivalent helper. */
fun JSONObject?.ok(): Boolean = this?.optBoolean("isSuccess") == true

/** Server message, falling back to [default]. */
fun JSONObject?.msg(default: String = "خطای شبکه"): String =
    this?.optString("message")?.takeIf { it.isNotBlank() } ?: default

/** `.value` object accessor. */
fun JSONObject?.valueObject(): JSONObject? = this?.optJSONObject("value")

/** `.value` array accessor. */
fun JSONObject?.valueArray(): JSONArray? = this?.optJSONArray("value")

/** `.value` int accessor. */
fun JSONObject?.valueInt(): Int = this?.optInt("value") ?: 0

/** Shorthand for the common JSON → ApiResult mapping. */
fun JSONObject?.asResult(): ApiResult =
    ApiResult(isSuccess = ok(), message = if (this == null) msg() else str("message"), code = this?.optInt("code") ?: 0)
