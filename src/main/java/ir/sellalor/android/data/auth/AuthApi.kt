package ir.sellalor.android.data.auth

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.ok
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.AccountInfo
import ir.sellalor.android.data.model.Membership
import org.json.JSONObject

object AuthApi {

  /** Tri-state result of a session probe. */
  sealed interface MeState {
    data class Ok(val account: AccountInfo) : MeState
    /** HTTP 401/403, or a well-formed rejection of the session. */
    data object Unauthorized : MeState
    /** Can't confirm right now (no response or unparseable body). */
    data object Unreachable : MeState
  }

  suspend fun requestOtp(mobile: String): ApiResult =
    Http.post("api/auth/request-otp", JSONObject().put("mobile", mobile)).asResult()

  suspend fun verifyOtp(mobile: String, code: String): ApiResult =
    Http.post("api/auth/verify-otp", JSONObject().put("mobile", mobile).put("verifyCode", code)).asResult()

  suspend fun logout(): ApiResult =
    Http.post("api/auth/logout", JSONObject()).asResult()

  /** Raw `/api/auth/me` value object + tri-state outcome. The JSON object is
   *  only non-null on `Ok`. */
  suspend fun accountJson(): Pair<MeState, JSONObject?> {
    // No response at all yields Unreachable rather than Unauthorized.
    val (code, env) = Http.requestWithStatus("GET", "api/auth/me") ?: return Pair(MeState.Unreachable, null)
    // An ok envelope with no value object, or one AccountInfo can't parse, also yields
    // Unauthorized rather than Unreachable.
    val state: MeState = when {
      // Status is checked before the body, so 401/403 count as Unauthorized even when the body
      // can't be parsed.
      code == 401 || code == 403 -> MeState.Unauthorized
      env == null -> MeState.Unreachable          // unparseable body
      !env.ok() -> MeState.Unauthorized           // well-formed rejection
      else -> env.valueObject()?.let { obj ->
        AccountInfo.fromJson(obj)?.let { MeState.Ok(it) } ?: MeState.Unauthorized
      } ?: MeState.Unauthorized
    }
    // The value object is re-read only for Ok, so the JSON is null in every other state.
    val obj = (state as? MeState.Ok)?.let { env?.valueObject() }
    return Pair(state, obj)
  }

  /** Probe the session via /me. */
  suspend fun account(): MeState = accountJson().first

  /** GET /api/org/my-membership, parsed; null when there is no value object. */
  suspend fun myMembership(): Membership? {
    return Membership.fromJson(myMembershipJson() ?: return null)
  }

  /** Raw value object of /api/org/my-membership. */
  suspend fun myMembershipJson(): JSONObject? =
    Http.get("api/org/my-membership").valueObject()
}
