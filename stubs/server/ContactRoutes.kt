// Part of the replacement backend (see ReplacementServer.kt): the business's address book — its
// contacts listed and searched, added, edited, deleted one by one or in a batch, and imported from
// a phone in bulk. Any member of the organization may use it; the sell sheet's buyer suggestions
// (RaffleDetailRoutes.kt) take these contacts too. Mobiles are kept in the local 09xxxxxxxxx form.
package ir.sellalor.server

import org.json.JSONArray
import org.json.JSONObject

private val LOCAL_MOBILE = Regex("09\\d{9}")

/** 09…, 9… (10 digits), 98… (12 digits), +98… and 0098… give "09xxxxxxxxx"; anything else null. */
private fun localMobile(v: String): String? {
    val s = v.filterNot { it.isWhitespace() || it in "-()._/" }
    val d = when {
        s.startsWith("+98") -> "0" + s.drop(3)
        s.startsWith("0098") -> "0" + s.drop(4)
        s.startsWith("98") && s.length == 12 -> "0" + s.drop(2)
        s.startsWith("9") && s.length == 10 -> "0$s"
        else -> s
    }
    return d.takeIf { LOCAL_MOBILE.matches(it) }
}

/** A blank name becomes the mobile's last 5 digits for "last5", else its last 4. */
private fun contactName(name: String, mobile: String, nameMode: String?): String =
    name.trim().ifEmpty { mobile.takeLast(if (nameMode == "last5") 5 else 4) }

private fun Req.orgContacts(): List<JSONObject> =
    organization().getLong("id").let { id -> server.rows("contacts").filter { it.optLong("organizationId") == id } }

private fun Req.contact(): JSONObject = orgContacts().firstOrNull { it.optLong("id") == param("id") } ?: fail("مخاطب پیدا نشد", 404)

/** Writes the body's name and mobile into [row], refusing an invalid mobile or one another contact holds. */
private fun Req.contactBody(row: JSONObject): JSONObject {
    val mobile = localMobile(body.optString("mobile")) ?: fail("شماره موبایل نامعتبر است")
    if (orgContacts().any { it !== row && it.optString("mobile") == mobile }) fail("این شماره در مخاطبین هست")
    return row.put("name", contactName(body.optString("name"), mobile, null)).put("mobile", mobile)
}

private fun contactJson(c: JSONObject) = JSONObject(c, arrayOf("id", "name", "mobile", "creationDate"))

/** [term] in the name, or its digits in the mobile. */
private fun matches(c: JSONObject, term: String): Boolean {
    val digits = term.filter(Char::isDigit)
    return term.isEmpty() || c.optString("name").contains(term, ignoreCase = true) ||
        (digits.isNotEmpty() && c.optString("mobile").contains(digits))
}

/** The organization's contacts matching [term] as buyer suggestions, but for the mobiles [known] already lists. */
fun ReplacementServer.contactBuyers(orgId: Long, term: String, known: List<JSONObject>): List<JSONObject> {
    val taken = known.map { it.optString("mobile") }.toSet()
    return rows("contacts").filter { it.optLong("organizationId") == orgId && it.optString("mobile") !in taken && matches(it, term) }
        .map { JSONObject().put("userId", 0).put("name", it.opt("name")).put("mobile", it.opt("mobile")).put("purchaseCount", 0) }
}

fun ReplacementServer.contactRoutes() {
    route("GET", "api/org/contacts") { req ->
        val term = req.query["search"].orEmpty().trim()
        JSONArray(req.orgContacts().filter { matches(it, term) }.sortedBy { it.optString("name") }.map(::contactJson))
    }

    route("POST", "api/org/contacts") { req ->
        val row = req.contactBody(JSONObject())
        insert("contacts", row.put("organizationId", req.organization().getLong("id")).put("creationDate", nowIso()))
        Reply(contactJson(row), "مخاطب اضافه شد")
    }

    route("PUT", "api/org/contacts/{id}") { req -> contactJson(req.contactBody(req.contact())) }

    route("DELETE", "api/org/contacts/{id}") { req ->
        val c = req.contact()
        removeWhere("contacts") { it === c }
        null
    }

    route("POST", "api/org/contacts/delete-batch") { req ->
        val ids = req.body.optJSONArray("ids")?.let { a -> List(a.length()) { a.optLong(it) } }.orEmpty().toSet()
        val gone = req.orgContacts().filter { it.optLong("id") in ids }
        removeWhere("contacts") { c -> gone.any { it === c } }
        Reply(gone.size, "${gone.size} مخاطب حذف شد")
    }

    route("POST", "api/org/contacts/import") { req ->
        val orgId = req.organization().getLong("id")
        val nameMode = req.body.optString("nameMode")
        val items = req.body.optJSONArray("items") ?: JSONArray()
        val saved = req.orgContacts().map { it.optString("mobile") }.toMutableSet()
        var added = 0
        var duplicates = 0
        var invalid = 0
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: JSONObject()
            val mobile = localMobile(item.optString("mobile"))
            when {
                mobile == null -> invalid++
                !saved.add(mobile) -> duplicates++
                else -> {
                    insert("contacts", JSONObject().put("organizationId", orgId).put("mobile", mobile)
                        .put("name", contactName(item.optString("name"), mobile, nameMode)).put("creationDate", nowIso()))
                    added++
                }
            }
        }
        JSONObject().put("added", added).put("skippedDuplicate", duplicates).put("invalid", invalid)
    }
}
