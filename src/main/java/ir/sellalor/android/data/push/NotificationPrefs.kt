/*
 * Holds four on/off push notification category flags and builds them from JSON, where each missing
 * flag counts as on, like the constructor defaults.
 */
package ir.sellalor.android.data.push

import org.json.JSONObject

/** Per-category push notification preferences (server-synced). */
data class NotificationPrefs(
    val paymentClaimed: Boolean = true,
    val reviewRequired: Boolean = true,
    val codeIssued: Boolean = true,
    val refundRequested: Boolean = true,
) {
    companion object {
        /**
         * A missing or unreadable key falls back to true, so any category the server response
         * leaves out stays enabled.
         */
        fun fromJson(o: JSONObject) = NotificationPrefs(
            paymentClaimed = o.optBoolean("paymentClaimed", true),
            reviewRequired = o.optBoolean("reviewRequired", true),
            codeIssued = o.optBoolean("codeIssued", true),
            refundRequested = o.optBoolean("refundRequested", true),
        )
    }
}
