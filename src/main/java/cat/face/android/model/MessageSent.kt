/*
 * Wraps a single Message in a message field.
 */
package cat.face.android.model

data class MessageSent(val message: Message)
