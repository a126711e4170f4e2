/*
 * Declares a fieldless class; its type alone is the only information it carries.
 */
package cat.face.android.messenger.event

internal class EventChatAdded
