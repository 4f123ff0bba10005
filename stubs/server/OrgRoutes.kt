// Part of the replacement backend (see ReplacementServer.kt): the caller's membership of an
// organization, its wallet, and leaving it.
package ir.sellalor.server

import org.json.JSONObject

/** The user's membership; a deactivated one counts as none. */
fun ReplacementServer.membershipOf(userId: Long): JSONObject? =
    find("memberships") { it.optLong("userId") == userId && it.optBoolean("isActive", true) }

/** The caller's membership; a call from someone who is no member is answered 403. */
fun Req.membership(): JSONObject = server.membershipOf(user().getLong("id")) ?: fail("شما عضو هیچ کسب‌وکاری نیستید", 403)

fun Req.organization(): JSONObject = server.byId("organizations", membership().getLong("organizationId"))!!

fun ReplacementServer.orgRoutes() {
    route("GET", "api/org/my-membership") { req ->
        membershipOf(req.user().getLong("id"))?.let { m ->
            val org = byId("organizations", m.getLong("organizationId"))!!
            JSONObject().put("organizationId", org.getLong("id")).put("organizationName", org.optString("name"))
                .put("organizationSlug", org.optString("slug")).put("memberRole", m.optString("role"))
                .put("botEnabled", org.optBoolean("botEnabled"))
        }
    }

    route("GET", "api/org/wallet") { req ->
        val org = req.organization()
        JSONObject().put("coinBalance", org.optLong("coinBalance"))
            .put("correctionTicketBalance", org.optInt("correctionTicketBalance"))
            .put("supportContact", db.getJSONObject("settings").opt("supportContact"))
    }

    route("POST", "api/org/members/leave") { req ->
        val m = req.membership()
        if (m.optString("role") == "Owner") fail("مالک کسب‌وکار نمی‌تواند از آن خارج شود")
        removeWhere("memberships") { it === m }
        Reply(null, "از کسب‌وکار خارج شدید")
    }
}
