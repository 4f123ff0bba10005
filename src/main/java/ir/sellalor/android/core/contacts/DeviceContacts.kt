package ir.sellalor.android.core.contacts

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import ir.sellalor.android.core.util.toEnDigits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A phone contact; [mobile] is in local 09xxxxxxxxx form, unique within a list. */
data class DeviceContact(val name: String, val mobile: String)

private val LOCAL_MOBILE = Regex("09[0-9]{9}")

/**
 * Persian/Arabic digits become ASCII and separators are dropped; 09…, 9… (10 digits), 98…, +98…
 * and 0098… give "09xxxxxxxxx". Null when the input is not an Iranian mobile.
 */
fun normalizeIranianMobile(v: String): String? {
    val s = v.toEnDigits().filterNot { it.isWhitespace() || it in "-()._/\u200c" }
    val d = when {
        s.startsWith("+98") -> "0" + s.drop(3)
        s.startsWith("0098") -> "0" + s.drop(4)
        s.startsWith("98") && s.length == 12 -> "0" + s.drop(2)
        s.startsWith("9") && s.length == 10 -> "0$s"
        else -> s
    }
    return d.takeIf { LOCAL_MOBILE.matches(it) }
}

/** خواندن و نوشتن مخاطبان گوشی از طریق ContentResolver (روی Dispatchers.IO). */
object DeviceContacts {

    suspend fun phoneContacts(cr: ContentResolver): List<DeviceContact> = withContext(Dispatchers.IO) {
        read(cr, Phone.CONTENT_URI, Phone.DISPLAY_NAME, Phone.NUMBER, "${Phone.DISPLAY_NAME} ASC")
    }

    /** Most recent call first, so a number's latest cached name wins. */
    suspend fun callLog(cr: ContentResolver): List<DeviceContact> = withContext(Dispatchers.IO) {
        read(cr, CallLog.Calls.CONTENT_URI, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, "${CallLog.Calls.DATE} DESC")
    }

    /** The phone-number rows the contact picker returned. */
    suspend fun pickedContacts(cr: ContentResolver, uris: List<Uri>): List<DeviceContact> = withContext(Dispatchers.IO) {
        uris.flatMap { read(cr, it, Phone.DISPLAY_NAME, Phone.NUMBER, null) }.distinctBy { it.mobile }
    }

    /** Rows whose number is not a mobile are skipped; a repeated mobile keeps its first row. */
    private fun read(cr: ContentResolver, uri: Uri, nameCol: String, numberCol: String, order: String?): List<DeviceContact> {
        val out = mutableListOf<DeviceContact>()
        cr.query(uri, arrayOf(nameCol, numberCol), null, null, order)?.use { c ->
            while (c.moveToNext()) {
                val mobile = c.getString(1)?.let(::normalizeIranianMobile) ?: continue
                out.add(DeviceContact(c.getString(0).orEmpty(), mobile))
            }
        }
        return out.distinctBy { it.mobile }
    }

    /**
     * Deletes the phone's raw contacts, then inserts each item as name + mobile; returns how many
     * were written. Throws when the provider refuses a batch.
     */
    suspend fun replaceAllWith(cr: ContentResolver, items: List<DeviceContact>): Int = withContext(Dispatchers.IO) {
        cr.applyBatch(ContactsContract.AUTHORITY, arrayListOf(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI).build()))
        // The provider takes at most 500 operations a batch; each contact needs three.
        for (chunk in items.chunked(100)) {
            val ops = ArrayList<ContentProviderOperation>()
            for (c in chunk) {
                val raw = ops.size
                ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null).build())
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, c.name).build())
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, c.mobile)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build())
            }
            cr.applyBatch(ContactsContract.AUTHORITY, ops)
        }
        items.size
    }
}
