package ir.sellalor.android.data.push

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.valueObject
import org.json.JSONObject

/**
 * The keys sent by updatePreferences must match those read in NotificationPrefs.fromJson.
 * Otherwise a category saved as disabled would read back as enabled. register tags the token with
 * its platform, but unregister sends only the token.
 */
object PushApi {
    /** Register this device's FCM token. */
    suspend fun register(token: String): ApiResult =
        Http.post("api/org/push/register", JSONObject().put("token", token).put("platform", "fcm-android")).asResult()

    /** Remove a device registration. */
    suspend fun unregister(token: String): ApiResult =
        Http.post("api/org/push/unregister", JSONObject().put("token", token)).asResult()

    /** Fetch the org's synced notification preferences (null when the response has no value object). */
    suspend fun preferences(): NotificationPrefs? =
        Http.get("api/org/push/preferences").valueObject()?.let { NotificationPrefs.fromJson(it) }

    /** Update the org's synced notification preferences. */
    suspend fun updatePreferences(p: NotificationPrefs): ApiResult =
        Http.put(
            "api/org/push/preferences",
            JSONObject()
                .put("paymentClaimed", p.paymentClaimed)
                .put("reviewRequired", p.reviewRequired)
                .put("codeIssued", p.codeIssued)
                .put("refundRequested", p.refundRequested),
        ).asResult()
}
