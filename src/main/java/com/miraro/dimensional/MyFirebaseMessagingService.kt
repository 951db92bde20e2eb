/*
 * Non-empty FCM data payloads are rebroadcast, restricted to this app's package, under a fixed
 * action. MessageReceiver reads that broadcast's "payloadData" extra and forwards it to the
 * WebView. sendNotification builds a tappable notification that opens MainActivity with selected
 * payload keys as extras, optionally with an image downloaded from a URL. It also creates the
 * channel named by the default_notification_channel_id resource before posting.
 */
package com.miraro.dimensional

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The registration token is only logged; nothing here stores it or sends it to a server.
     */
    override fun onNewToken(token: String) {
        Log.d("Info: Token accessed", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val payloadData = remoteMessage.data
        // A message whose data map is empty produces no broadcast at all.
        if (payloadData.isNotEmpty()) {
            // Broadcast the data payload so the app can forward it
            val action = "com.miraro.dimensional.NEW_NOTIFICATION"
            // The action string and the "payloadData" extra key must match what the receiver
            // reads; MessageReceiver reads "payloadData".
            // The package keeps the payload inside the app.
            val intent = Intent(action).setPackage(packageName).apply {
                // Every value goes in as a String because RemoteMessage.data is a Map<String,
                // String>, which matches the receiver reading each key with getString.
                val bundle = Bundle()
                remoteMessage.data.forEach { (key, value) ->
                    bundle.putString(key, value)
                }
                putExtra("payloadData", bundle)
            }
            sendBroadcast(intent)
        }
    }

    private fun sendNotification(
        messageBody: String, title: String, imgUrl: Uri?,
        payloadData: Map<String, String>?
    ) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // notificationType is added whenever a payload map exists, so it is a null extra if
            // the key is absent; the keys below are added only when present.
            payloadData?.let { putExtra("notificationType", it["notificationType"]) }
            payloadData?.get("snippetSlug")?.let { putExtra("snippetSlug", it) }
            payloadData?.get("dimensionSlug")?.let { putExtra("dimensionSlug", it) }
            payloadData?.get("peerUid")?.let { putExtra("peerUid", it) }
            payloadData?.get("peerStorySlug")?.let { putExtra("peerStorySlug", it) }
            payloadData?.get("genericModalTitle")?.let { putExtra("genericModalTitle", it) }
            payloadData?.get("genericModalBody")?.let { putExtra("genericModalBody", it) }
            payloadData?.get("traitSlug")?.let { putExtra("traitSlug", it) }
            payloadData?.get("traitType")?.let { putExtra("traitType", it) }
            payloadData?.get("storySlug")?.let { putExtra("storySlug", it) }
            payloadData?.get("linkUrl")?.let { putExtra("linkUrl", it) }
            payloadData?.get("personalityAnalysisSlug")?.let { putExtra("personalityAnalysisSlug", it) }
            payloadData?.get("compatibilitySnippetSlug")?.let { putExtra("compatibilitySnippetSlug", it) }
            payloadData?.get("reportSlug")?.let { putExtra("reportSlug", it) }
        }
        // With SINGLE_TOP plus CLEAR_TOP, a running MainActivity is reused through onNewIntent,
        // and any activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // PendingIntent using FLAG_IMMUTABLE for security
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        var bitmap: Bitmap? = null
        // When imgUrl is null or the download throws IOException, bitmap stays null and
        // BigPictureStyle receives null.
        if (imgUrl != null) {
            try {
                val url = URL(imgUrl.toString())
                // decodeStream returns null when the bytes are not a decodable image, with the
                // same result as a failed download.
                bitmap = BitmapFactory.decodeStream(url.openStream())
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
            .setFullScreenIntent(pendingIntent, true)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create the NotificationChannel
        val channel = NotificationChannel(
            channelId,
            "Nimbus Channel", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Nimbus"
            enableLights(true)
            lightColor = Color.RED
            enableVibration(true)
            // The pattern alternates off and on durations in milliseconds: start at once, vibrate
            // for 1000, pause for 500, then vibrate for 1000.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
        }

        // Creating a channel whose ID already exists does not reset the importance the user set;
        // only its name and description can change.
        notificationManager.createNotificationChannel(channel)
        // The fixed ID 0 means each new notification from this method replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }
}
