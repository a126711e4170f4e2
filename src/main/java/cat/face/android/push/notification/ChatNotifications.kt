package cat.face.android.push.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.push.MessagePushStorage
import cat.face.imageloader.BitmapLoader

/**
 * One notification per chat, a newer push replacing the older; opening the chat clears it. From
 * Android 8 the channel decides the sound, so pushes that ask for silence go to a quiet channel.
 */
object ChatNotifications {
    private const val TAG = "chat"
    private const val CHANNEL = "pushes"
    private const val CHANNEL_SILENT = "pushes_silent"

    fun builder(context: Context, noSound: Boolean): NotificationCompat.Builder {
        val channel = if (noSound) CHANNEL_SILENT else CHANNEL
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(NotificationChannel(channel,
                    context.getString(if (noSound) R.string.push_channel_silent else R.string.push_channel),
                    if (noSound) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH))
        }
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_push)
                .setAutoCancel(true)
                .setDefaults(if (noSound) 0 else NotificationCompat.DEFAULT_ALL)
                .setContentIntent(open?.let { PendingIntent.getActivity(context, 0, it, 0) })
    }

    fun notify(context: Context, chatId: Long, notification: Notification) {
        NotificationManagerCompat.from(context).notify(TAG, chatId.toInt(), notification)
    }

    /**
     * A post or friend push: the avatar is loaded on the calling thread (the push service's); when
     * there is none or it fails, the chat's placeholder shows.
     */
    fun show(context: Context, noSound: Boolean, title: String, text: String, avatar: Uri?, chatId: Long) {
        val placeholder = PlaceholderProvider.instance.placeholder(chatId)
        val icon = avatar?.let {
            BitmapLoader.loadBitmap(it, PlaceholderProvider.instance.size).onErrorReturnItem(placeholder).blockingFirst()
        } ?: placeholder
        notify(context, chatId, builder(context, noSound).setContentTitle(title).setContentText(text)
                .setLargeIcon(icon).build())
    }

    fun clear(chatId: Long) {
        NotificationManagerCompat.from(FaceCatApp.instance()).cancel(TAG, chatId.toInt())
        MessagePushStorage.clearForChat(chatId)
    }
}
