/*
 * Stores the account and optional membership as JSON strings in private SharedPreferences so a
 * Session can be rebuilt offline. Until init sets prefs, saving and clearing do nothing and load
 * returns null.
 */
package ir.sellalor.android.data.auth

import android.content.Context
import android.content.SharedPreferences
import ir.sellalor.android.data.model.AccountInfo
import ir.sellalor.android.data.model.Membership
import org.json.JSONObject

/**
 * کَشِ سادهٔ «account + membership» برای بوت offline. یک SharedPreferences
 * کوچک؛ پیش از استفاده باید init فراخوانی شود.
 */
object SessionCache {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("session_cache", Context.MODE_PRIVATE)
    }

    fun save(accountJson: JSONObject, membershipJson: JSONObject?) {
        // A null membership is written as null, so load later builds the session without
        // membership.
        prefs?.edit()
            ?.putString("account", accountJson.toString())
            ?.putString("membership", membershipJson?.toString())
            ?.apply()
    }

    /**
     * If there is no stored account, or the stored JSON fails to parse, load returns null instead
     * of throwing.
     */
    fun load(): Session? = runCatching {
        val acctStr = prefs?.getString("account", null) ?: return null
        val account = JSONObject(acctStr)
        val membership = prefs?.getString("membership", null)?.let { JSONObject(it) }
        Session(AccountInfo.fromJson(account), membership?.let { Membership.fromJson(it) })
    }.getOrNull()

    fun clear() {
        prefs?.edit()?.clear()?.apply()
    }
}
