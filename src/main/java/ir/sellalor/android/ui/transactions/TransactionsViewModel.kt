package ir.sellalor.android.ui.transactions

import android.content.Context
import android.content.SharedPreferences

private const val PREFS = "tx_list"
private const val KEY_ORDER_ASC = "order_asc"

internal fun listPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/**
 * Joins status and day with a pipe, as "status|day".
 */
internal fun dayKey(status: String, day: String) = "$status|$day"
