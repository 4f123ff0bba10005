/*
 * Turns a server's version-check JSON into update flags and optional details about the latest
 * release.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/**
 * Client version check result. [forceUpdate] tells whether the update is mandatory.
 */
data class AppVersionCheck(
    val currentVersionCode: Int,
    val updateAvailable: Boolean,
    val forceUpdate: Boolean,
    val latestVersionCode: Int?,
    val latestVersionName: String?,
    val downloadUrl: String?,
    val releaseNotes: String?
) {
    companion object {
        /**
         * currentVersionCode uses optInt, so it is 0 when the key is missing, and both flags
         * default to false. latestVersionCode is read with intOrNull into a nullable field, unlike
         * currentVersionCode. The name, link and notes fields are read with str into nullable
         * Strings.
         */
        fun fromJson(o: JSONObject) = AppVersionCheck(
            currentVersionCode = o.optInt("currentVersionCode"),
            updateAvailable = o.optBoolean("updateAvailable"),
            forceUpdate = o.optBoolean("forceUpdate"),
            latestVersionCode = o.intOrNull("latestVersionCode"),
            latestVersionName = o.str("latestVersionName"),
            downloadUrl = o.str("downloadUrl"),
            releaseNotes = o.str("releaseNotes")
        )
    }
}
