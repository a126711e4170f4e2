package cat.face.android.messenger.model

import android.os.Parcel
import cat.face.android.model.Cat
import cat.face.android.model.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImMessageTest {

    @Test
    fun catMessageReadsBackFromParcel() {
        val message = ImMessage.fromApiMessage(Message(7, "meow", 100, cat = Cat(2, "Tom", "http://localhost/cat/2.jpg")))
        val parcel = Parcel.obtain()
        message.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)

        val read = ImMessage.CREATOR.createFromParcel(parcel)

        assertEquals(listOf(7L, null, 2, "meow"), listOf(read.msgId, read.userId, read.cat?.id, read.text))
    }
}
