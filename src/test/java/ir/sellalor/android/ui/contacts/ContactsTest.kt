/*
 * Drives the business contacts screen end to end through Compose UI actions against the test
 * server, then checks the server's contacts table and, for import and replace, a fake phone
 * contacts provider. Each test seeds rows with saved, logs in with open, acts through text or
 * content-description lookups, and polls with waitFor. waitFor idles the main looper on every
 * check, so posted main-thread work keeps moving while it waits. PhoneContactsProvider is
 * registered under the system contacts authority, so the app's reads and writes of phone contacts
 * reach its map. Results are compared as sets of name and mobile pairs, so row order never
 * matters.
 */
package ir.sellalor.android.ui.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import ir.sellalor.android.ServerTest
import ir.sellalor.android.core.contacts.DeviceContact
import ir.sellalor.android.core.contacts.DeviceContacts
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import ir.sellalor.android.waitForText
import ir.sellalor.server.nowIso
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Default login of open; the add, edit and delete tests all run as this user.
 */
private const val OWNER = "09120000002"
/**
 * Used only by the search test, to show that this login can list and search contacts too.
 */
private const val SELLER = "09120000003"

/** The phone's contacts as the contacts provider keeps them: raw contacts, each with a name row and a number row. */
class PhoneContactsProvider : ContentProvider() {
    /** Raw contact id → [name, number]. */
    val people = linkedMapOf<Long, Array<String?>>()
    /**
     * One counter serves both add and insert, so every insert advances it, even for name and
     * number rows.
     */
    private var nextId = 1L

    /**
     * The array order, name then number, is copied unchanged into query rows, so it must match the
     * column order the app's projection asks for.
     */
    fun add(name: String, number: String) { people[nextId++] = arrayOf(name, number) }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Ignores the uri, selection, args and sort order, and returns every stored person as one row.
     * MatrixCursor rejects a row whose length differs from the projection's column count.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { people.values.forEach { addRow(it) } }
    /**
     * Replays a raw contact insert followed by its data rows. Example on an empty provider: the
     * raw insert stores person 1 and returns id 1, leaving nextId at 2. The name row for raw id 1
     * then fills slot 0 and returns id 2. The next raw contact is stored and returned as 3.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val raw = values?.getAsLong(Data.RAW_CONTACT_ID)
        when (values?.getAsString(Data.MIMETYPE)) {
            null -> people[nextId] = arrayOfNulls(2)
            // The !! fails the insert when a data row names a raw id that no earlier raw insert
            // created. Rows of other MIME types change nothing but still use up an id.
            StructuredName.CONTENT_ITEM_TYPE -> people[raw]!![0] = values.getAsString(StructuredName.DISPLAY_NAME)
            Phone.CONTENT_ITEM_TYPE -> people[raw]!![1] = values.getAsString(Phone.NUMBER)
        }
        return ContentUris.withAppendedId(uri, nextId++)
    }
    /**
     * Clears everyone whatever the uri or selection. It reports the count taken before the clear,
     * because also reads size before the block runs.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = people.size.also { people.clear() }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

// No screen size qualifier: with one, a text field in a dialog never gets idle (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class ContactsTest : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    /**
     * Without idling the main looper, Robolectric would hold posted work and the condition could
     * never become true. Each wait is bounded at 20 seconds.
     */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun tap(text: String) {
        compose.waitForText(text)
        // Scrolling is tried, and a failure is ignored, so text that sits outside a scrollable
        // container can still be clicked.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun tapDesc(desc: String) {
        waitFor { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(desc).performClick()
    }
    /**
     * hasText matches a field's label and its current value alike, so a field can be found by
     * either one. With substring, a label only has to contain the text.
     */
    private fun field(text: String, substring: Boolean = false) = compose.onNode(hasSetTextAction() and hasText(text, substring))
    /**
     * Limited to nodes inside a dialog, so it clicks the confirm button and not a control behind
     * the dialog with the same text.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Writes straight to the server table for organization 1, so a test starts with known contacts
     * without using the UI.
     */
    private fun saved(name: String, mobile: String) =
        server.insert("contacts", JSONObject().put("organizationId", 1).put("name", name).put("mobile", mobile).put("creationDate", nowIso()))
    private fun contacts() = server.rows("contacts").map { it.optString("name") to it.optString("mobile") }.toSet()

    /** Logs in as staff and opens the business's contacts from the top bar. */
    private fun open(mobile: String = OWNER) {
        compose.loginByOtp(server, mobile)
        tapDesc("مخاطبین")
        compose.waitForText("مخاطبین کسب‌وکار")
    }

    @Test
    fun addRefusesAnInvalidMobile() {
        open()
        tapDesc("مخاطب جدید")
        field("نام مخاطب", substring = true).performTextReplacement("سارا")
        field("موبایل").performTextReplacement("0912")
        tap("افزودن")
        compose.waitForText("شماره موبایل صحیح نیست")
        // The too-short value is now the field's text, so the field is found by that value.
        field("0912").performTextReplacement("09123334444")
        tap("افزودن")
        // Set equality also proves that the rejected attempt stored nothing.
        waitFor { contacts() == setOf("سارا" to "09123334444") }
        // The sheet's name field holds "سارا" too.
        gone("افزودن مخاطب")
        compose.waitForText("سارا")
    }

    @Test
    fun editSavesTheNewName() {
        saved("نادر", "09121112222")
        open()
        tap("نادر")
        compose.waitForText("ویرایش مخاطب")
        // The edit field is found by the name it currently holds.
        field("نادر").performTextReplacement("نادر نو")
        tap("ذخیره")
        waitFor { contacts() == setOf("نادر نو" to "09121112222") }
    }

    @Test
    fun sellerSearchesByNameOrMobileDigits() {
        saved("نادر", "09121112222")
        saved("سارا", "09123334444")
        open(SELLER)
        compose.waitForText("نادر")
        // The name text narrows the list first. Then Persian digits must match part of the stored
        // Latin-digit mobile.
        field("جستجو (نام یا موبایل)").performTextReplacement("سا")
        gone("نادر")
        compose.waitForText("سارا")
        // The search field is found by its current query.
        field("سا").performTextReplacement("۱۱۱۲")
        gone("سارا")
        compose.waitForText("نادر")
    }

    @Test
    fun deleteOneAfterConfirming() {
        saved("نادر", "09121112222")
        open()
        tapDesc("حذف")
        compose.waitForText("حذف مخاطب؟")
        dialogButton("حذف")
        // The server must be empty before the empty-state text is expected.
        waitFor { server.rows("contacts").isEmpty() }
        compose.waitForText("مخاطبی ثبت نشده")
    }

    @Test
    fun selectTwoAndDeleteThem() {
        saved("نادر", "09121112222")
        saved("سارا", "09123334444")
        saved("مینا", "09125556666")
        open()
        compose.waitForText("نادر")
        // A long press starts selection with one item. After that, a plain tap adds an item
        // instead of opening it.
        compose.onNodeWithText("نادر").performTouchInput { longClick() }
        compose.waitForText("۱ انتخاب")
        tap("سارا")
        compose.waitForText("۲ انتخاب")
        tapDesc("حذف")
        compose.waitForText("حذف ۲ مخاطب؟")
        dialogButton("حذف")
        // Only the contact that was never selected remains.
        waitFor { contacts() == setOf("مینا" to "09125556666") }
    }

    @Test
    fun importFromPhoneContactsUnderTheirLastFourDigits() {
        saved("نادر", "09121112222")
        // Registering under ContactsContract.AUTHORITY sends the app's content resolver queries to
        // this fake.
        val phone = Robolectric.setupContentProvider(PhoneContactsProvider::class.java, ContactsContract.AUTHORITY)
        phone.add("Ali", "0912 000 5678")
        phone.add("Reza", "+98 915 111 5678")
        phone.add("Nader", "09121112222")
        phone.add("Office", "021 8888 5678")
        // Granted before the flow starts, so the read goes ahead without a permission prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        open()
        tap("ایمپورت از گوشی")
        tap("افزودن از گوشی")
        tap("۴ رقم آخر")
        tap("مخاطبین گوشی")
        // The landline is no mobile: three numbers, the saved one unchecked until "all".
        compose.waitForText("۳ شماره موبایل یافت شد")
        compose.waitForText("افزودن ۲ مخاطب")
        tap("همه")
        tap("افزودن ۳ مخاطب")
        // Choosing all also checks the already-saved number, which the server counts as a
        // duplicate rather than adding it again.
        compose.waitForText("2 مخاطب اضافه شد • 1 تکراری")
        // Names come from the last four digits, and a clash gets a numbered suffix. Both new
        // numbers end in 5678, giving 5678 and 5678 (2). The spaced number and the +98 number are
        // stored in 09 form, and the duplicate leaves the seeded name unchanged.
        assertEquals(setOf("نادر" to "09121112222", "5678" to "09120005678", "5678 (2)" to "09151115678"), contacts())
    }

    @Test
    fun replacePhoneContactsWithTheBusinesses() {
        saved("نادر", "09121112222")
        // Stored in +98 form on purpose: the phone is later expected to hold it in 09 form.
        saved("سارا", "+989123334444")
        val phone = Robolectric.setupContentProvider(PhoneContactsProvider::class.java, ContactsContract.AUTHORITY)
        phone.add("Old", "09350000000")
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        open()
        compose.waitForText("سارا")
        tap("ایمپورت از گوشی")
        tap("جایگزینی مخاطبین گوشی")
        compose.waitForText("جایگزینی مخاطبین گوشی؟")
        // The confirmation phrase has to be typed into the dialog's only editable field before the
        // replace button is used.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("حذف همه")
        dialogButton("حذف و جایگزینی")
        compose.waitForText("2 مخاطب در گوشی ذخیره شد")
        // The phone is read back with the app's own reader, so the rows written through insert
        // must come back through query. Old is absent because delete cleared it.
        val read = runBlocking { DeviceContacts.phoneContacts(app.contentResolver) }
        assertEquals(setOf(DeviceContact("نادر", "09121112222"), DeviceContact("سارا", "09123334444")), read.toSet())
    }
}
