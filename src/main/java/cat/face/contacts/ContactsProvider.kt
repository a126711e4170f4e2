/*
 * Builds a list of PhoneContact objects from the device contacts by reading an id-to-name map
 * first, then reading phone rows and joining them to that map by contact id. loadContacts only
 * wraps this work in an Observable, and readPhones needs the map that readContacts returns. Each
 * number is turned into a Long of country code plus national number using libphonenumber, with a
 * digits-only fallback. A number is kept only for the first contact that has it. An exception in
 * either query is logged and gives an empty result.
 */
package cat.face.contacts

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.reactivex.Observable
import java.util.ArrayList
import java.util.HashMap

object ContactsProvider {
    /**
     * Sleep length in milliseconds. Each cursor pass sleeps once, before the row whose zero-based
     * counter equals READ_ITEM_DELAY_BATCH, which is the 31st row.
     */
    private const val READ_ITEM_DELAY = 10L
    private const val READ_ITEM_DELAY_BATCH = 30

    private val phoneNumberUtil = PhoneNumberUtil.getInstance()
    fun loadContacts(context: Context): Observable<List<PhoneContact>> {
        // Nothing is queried until subscription, and the work runs on whatever thread or scheduler
        // the subscriber uses.
        return Observable.fromCallable {
            loadContactsInternal(context)
        }
    }

    private fun loadContactsInternal(context: Context): List<PhoneContact> {
        val resolver = context.contentResolver
        return if (resolver != null) {
            val names = readContacts(resolver)
            readPhones(context, resolver, names)
        } else {
            emptyList()
        }
    }

    @SuppressLint("Recycle")
    private fun readContacts(cr: ContentResolver): Map<Long, String> {
        var cursor: Cursor? = null
        return try {
            // Rows arrive in SORT_KEY_PRIMARY order and mutableMapOf keeps insertion order, but
            // readPhones builds its result from its own HashMap.
            cursor = cr.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
                ),
                null, null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY
            )
            if (cursor == null) {
                return emptyMap()
            }

            val index_id = cursor.getColumnIndex(ContactsContract.Contacts._ID)
            val index_name = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val names = mutableMapOf<Long, String>()

            var counter = 0
            while (cursor.moveToNext()) {
                // Pause once after the first batch of rows
                if (counter++ == READ_ITEM_DELAY_BATCH) {
                    try {
                        Thread.sleep(READ_ITEM_DELAY)
                    } catch (e: InterruptedException) {
                    }

                }
                val id = cursor.getLong(index_id)
                // Trimming first makes names made only of whitespace count as empty, so those
                // contacts are dropped.
                val name = cursor.getString(index_name)?.trim()

                if (!name.isNullOrEmpty()) {
                    // Store contact only if we have its name
                    names[id] = name
                }
            }
            names
        } catch (e: Exception) {
            Log.d("tmp", "", e)
            mapOf<Long, String>()
        } finally {
            // This also runs on the early return and after a caught exception, so the cursor is
            // closed on every path.
            cursor?.close()
        }
    }

    @SuppressLint("Recycle")
    private fun readPhones(
        context: Context,
        cr: ContentResolver,
        contacts: Map<Long, String>
    ): List<PhoneContact> {

        var cursor: Cursor? = null
        return try {
            cursor = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null, null,
                "_id desc"
            )
            if (cursor == null) {
                return emptyList()
            }
            val index_id = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val index_number = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

            val parsedPhoneNumbers = mutableSetOf<Long>()
            val rawContacts = HashMap<Long, MutableList<Long>>(contacts.size)
            val region = getDeviceCountry(context)

            var counter = 0
            while (cursor.moveToNext()) {
                // Pause once after the first batch of rows
                if (counter++ == READ_ITEM_DELAY_BATCH) {
                    try {
                        Thread.sleep(READ_ITEM_DELAY)
                    } catch (e: InterruptedException) {
                    }
                }
                val contactId = cursor.getLong(index_id)
                val number = cursor.getString(index_number) ?: continue
                // A new list is only put into the map once a number is added to it. So contacts
                // with no usable numbers never get a key.
                val phones = rawContacts[contactId] ?: mutableListOf()
                var parsedNumber: Long

                try {
                    // Numbers without a leading "+" are read in the device's region; if no region
                    // was found, they throw and fall through to the digit-only path.
                    val num = phoneNumberUtil.parse(number, region)
                    // Example: "+1 202-555-0143" parses to country code 1 and national number
                    // 2025550143, which become 12025550143. If the joined digits overflow a Long,
                    // the row is skipped.
                    parsedNumber = "${num.countryCode}${num.nationalNumber}".toLongOrNull()
                        ?: continue
                } catch (e: NumberParseException) {
                    // Try to parse as a number without symbols
                    val cleanedNumber = number.replace("[^\\d]".toRegex(), "")
                    parsedNumber = cleanedNumber.toLongOrNull() ?: continue
                }

                // The set is shared across all contacts, so a number is dropped from later
                // contacts, not only repeats within one contact.
                if (!parsedPhoneNumbers.contains(parsedNumber)) {
                    parsedPhoneNumbers.add(parsedNumber)
                    phones.add(parsedNumber)
                    rawContacts[contactId] = phones
                }
            }

            val result = ArrayList<PhoneContact>(contacts.size)
            for (id in rawContacts.keys) {
                if (rawContacts[id]!!.size > 0) {
                    // A contact id missing from the name map, whether it had a blank name or was
                    // not returned, still produces a PhoneContact with an empty name.
                    val name = contacts[id] ?: ""
                    result.add(PhoneContact(id, name, rawContacts[id]!!.toTypedArray()))
                }
            }
            return result
        } catch (e: Exception) {
            Log.d("tmp", "", e)
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    private fun getDeviceCountry(context: Context): String? {
        // Prefer the SIM country, then the network country, then the device locale
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var country = telephonyManager.simCountryIso
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.networkCountryIso
        }
        if (TextUtils.isEmpty(country)) {
            // This is reached only when both telephony values are empty, so the locale is the last
            // fallback.
            country = context.resources.configuration.locale.country
        }
        // libphonenumber takes region codes in upper case only ("US", not "us").
        return country?.uppercase()
    }
}
