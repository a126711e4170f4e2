/*
 * Declares a fieldless class whose type alone carries its meaning.
 */
package cat.face.android.messenger.event

internal class EventReload
