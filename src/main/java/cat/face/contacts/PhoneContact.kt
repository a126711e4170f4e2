package cat.face.contacts

/**
 * A phone book contact with its numbers as digits, country code first where it is known.
 */
class PhoneContact(val id: Long, val name: String, val phones: Array<Long>)
