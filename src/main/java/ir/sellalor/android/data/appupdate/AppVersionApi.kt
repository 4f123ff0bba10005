package ir.sellalor.android.data.appupdate

import ir.sellalor.android.core.network.ApiClient
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.AppVersionCheck

object AppVersionApi {

  /** Returns null when the response carries no value object. */
  suspend fun check(): AppVersionCheck? {
    // The query always sends the same platform and versionCode values.
    val body = Http.get("api/app/version-check?platform=android-lite&versionCode=21")
      .valueObject() ?: return null
    val parsed = AppVersionCheck.fromJson(body)
    // A relative downloadUrl (starting with "/") is made absolute with the resolved base URL.
    val base = ApiClient.resolveBaseUrl()
    val absolute = parsed.downloadUrl?.let {
      // A relative path stays as it is when no base URL resolves. Absolute URLs and a null
      // downloadUrl pass through unchanged.
      if (it.startsWith("/") && base != null) base + it else it
    }
    return parsed.copy(downloadUrl = absolute)
  }
}
