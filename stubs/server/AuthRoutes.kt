// Part of the replacement backend (see ReplacementServer.kt): login by OTP, the session probe,
// the app's version check and push-token registration.
package ir.sellalor.server

import org.json.JSONArray
import org.json.JSONObject

private val MOBILE = Regex("09\\d{9}")

/** The account as api/auth/me gives it. */
fun accountJson(user: JSONObject): JSONObject =
    JSONObject(user, arrayOf("id", "name", "mobile", "roleId", "isVerified", "permissions"))

fun ReplacementServer.authRoutes() {
    route("GET", "api/auth/me") { req -> accountJson(req.user()) }

    route("POST", "api/auth/request-otp") { req ->
        val mobile = req.body.optString("mobile")
        if (!MOBILE.matches(mobile)) fail("شماره موبایل نامعتبر است")
        sendOtp(mobile)
        Reply(null, "کد تأیید به شماره $mobile ارسال شد")
    }

    route("POST", "api/auth/verify-otp") { req ->
        val mobile = req.body.optString("mobile")
        if (!takeOtp(mobile, req.body.optString("verifyCode"))) fail("کد تأیید نادرست یا منقضی است")
        val user = find("users") { it.optString("mobile") == mobile }
            ?: insert("users", JSONObject().put("mobile", mobile).put("roleId", 2).put("permissions", JSONArray()))
        user.put("isVerified", true)
        req.setCookie("${Req.SESSION_COOKIE}=${newSession(user.getLong("id"))}; Path=/; Max-Age=2592000; HttpOnly")
        Reply(null, "ورود با موفقیت انجام شد")
    }

    route("POST", "api/auth/logout") { req ->
        req.sessionToken?.let { sessions.remove(it) }
        req.setCookie("${Req.SESSION_COOKIE}=; Path=/; Max-Age=0")
        null
    }

    route("GET", "api/app/version-check") { req ->
        val v = db.getJSONObject("appVersion")
        val current = req.query["versionCode"]?.toIntOrNull() ?: 0
        val latest = v.getInt("latestVersionCode")
        JSONObject().put("currentVersionCode", current).put("updateAvailable", current < latest)
            .put("forceUpdate", current < v.getInt("minimumVersionCode")).put("latestVersionCode", latest)
            .put("latestVersionName", v.opt("latestVersionName")).put("downloadUrl", v.opt("downloadUrl"))
            .put("releaseNotes", v.opt("releaseNotes"))
    }

    route("POST", "api/org/push/register") { req ->
        val userId = req.user().getLong("id")
        val token = req.body.optString("token").ifEmpty { fail("توکن خالی است") }
        removeWhere("pushDevices") { it.optString("token") == token }
        insert("pushDevices", JSONObject().put("token", token).put("platform", req.body.optString("platform")).put("userId", userId))
        null
    }

    route("POST", "api/org/push/unregister") { req ->
        val userId = req.user().getLong("id")
        removeWhere("pushDevices") { it.optString("token") == req.body.optString("token") && it.optLong("userId") == userId }
        null
    }
}
