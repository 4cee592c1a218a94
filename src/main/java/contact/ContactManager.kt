/*
 * Reads contacts from the provider in two queries and keeps the result in one list held by the
 * companion object, so every instance shares and replaces the same cache under one lock.
 * getContacts returns that list or rebuilds it through readContacts, and clearCache drops it so
 * the next call queries again. syncContacts takes the list from getContacts, maps it to transfer
 * beans and writes their JSON to the contacts file.
 */
package contact

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.ws.socialtransfer.bean.ContactTransBean
import com.ws.socialtransfer.bean.ContactTransListBean
import mt.cydalin.baselibrary.utils.FileUtils
import com.google.gson.Gson
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

/**
 * Reads the phone's contacts (name, given and family name, organizations, phone numbers) from the
 * contacts provider and keeps them in a cache shared by all instances; syncContacts also writes
 * them as the contacts file that the transfer sends to the iPhone (FileUtils.getContactsDbPath()).
 * Without the READ_CONTACTS permission the list is empty.
 */
class ContactManager(context: Context) {

    private val context: Context = context.applicationContext

    /** The contacts, read again from the provider when reload is true or nothing is cached. */
    fun getContacts(reload: Boolean): List<ContactInfo> {
        // Check and reload happen under the shared lock, so two callers that find no cache read
        // the provider one after the other, and each gets a complete list.
        synchronized(lock) {
            val cached = cache
            // Only null counts as not cached. An empty list cached after a read without permission
            // is still returned until reload is true or clearCache runs.
            if (!reload && cached != null) {
                return cached
            }
            val contacts = readContacts()
            cache = contacts
            return contacts
        }
    }

    fun clearCache() {
        synchronized(lock) {
            cache = null
        }
    }

    /** Reads the contacts (again when reload is true) and writes the transfer's contacts file. */
    fun syncContacts(reload: Boolean) {
        val contacts = getContacts(reload)
        // An empty list leaves any earlier contacts file untouched.
        if (contacts.isEmpty()) {
            return
        }
        val list = ContactTransListBean()
        // Only each contact's first phone number is sent, and missing name parts become empty
        // strings.
        list.Contacts = contacts.map { info ->
            ContactTransBean().apply {
                FullName = info.name ?: ""
                HighName = info.familyName ?: ""
                GivenName = info.givenName ?: ""
                PhoneNumber = info.phoneNumbers.firstOrNull() ?: ""
            }
        }.toMutableList()
        try {
            val file = File(FileUtils.getContactsDbPath())
            // A write failure is only logged, and the caller is not told.
            file.parentFile?.mkdirs()
            file.writeText(Gson().toJson(list))
        } catch (e: Exception) {
            KLog.e("ContactManager", "syncContacts: ${e.message}")
        }
    }

    private fun readContacts(): List<ContactInfo> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Without READ_CONTACTS the result is empty, and getContacts caches it like any other
            // result.
            return emptyList()
        }
        // The map keeps the first query's name order for the result and lets the second query find
        // contacts by id.
        val byId = LinkedHashMap<Long, ContactInfo>()
        val resolver = context.contentResolver
        resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
            null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val info = ContactInfo()
                info.id = cursor.getLong(0)
                info.name = cursor.getString(1)
                byId[info.id] = info
            }
        }
        if (byId.isEmpty()) {
            return emptyList()
        }
        // There is one row per phone, name or organization entry, and a contact can have several.
        // Rows are matched back by CONTACT_ID, and rows of contacts not found in the first query
        // are skipped.
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4
            ),
            ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)",
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
            ),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val info = byId[cursor.getLong(0)] ?: continue
                when (cursor.getString(1)) {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                        val number = cursor.getString(2)
                        // Only exact repeats are dropped, so the same number written with
                        // different spacing is kept twice.
                        if (!number.isNullOrEmpty() && !info.phoneNumbers.contains(number)) {
                            info.phoneNumbers.add(number)
                        }
                    }
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        // DATA2 and DATA3 hold the given and family name. When a contact has
                        // several name rows, the last one read wins.
                        info.givenName = cursor.getString(3)
                        info.familyName = cursor.getString(4)
                    }
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                        // DATA1 is the company and DATA4 the title. Rows without a company are
                        // skipped.
                        val company = cursor.getString(2)
                        if (!company.isNullOrEmpty()) {
                            info.organizations.add(ContactInfo.Organization().apply {
                                name = company
                                title = cursor.getString(5)
                            })
                        }
                    }
                }
            }
        }
        return ArrayList(byId.values)
    }

    companion object {
        private val lock = Any()
        private var cache: List<ContactInfo>? = null
    }
}
