/*
 * Follows push data from the device token, notification permission and incoming messages to the
 * page. onUserReady must post the permission flag and end with the FCM token. Without a grant,
 * start() must ask for POST_NOTIFICATIONS and keep the answer in the activity's permission
 * handler. Data messages go to the service and are broadcast to the app's own package before
 * reaching the page, while chat messages post nothing. Notification extras in the launch intent or
 * a later one reach the page as single-quoted fields, each script ending with the web app's
 * origin.
 */
package com.miraro.dimensional

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    @Test
    fun userReadyPostsTheDeviceTokenAndThePermissionState() {
        // Granted before start(), so the permission is already in place when the activity is
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        bridge.onUserReady()
        val posted = scripts()
        assertTrue(posted.any { it.contains("isNotificationGranted: 'true'") })
        // The stubbed FirebaseMessaging makes one token per process, so reading it here gives the
        // same value the app posted, and it must be the last script.
        assertTrue(posted.last().contains("fcmToken: '${FirebaseMessaging.getInstance().token.result}'"))
        assertTrue(activity.appReady)
    }

    @Test
    fun notificationPermissionIsAskedAndItsAnswerKept() {
        start()
        // Nothing was granted in this test, so start() must have asked; lastRequestedPermission is
        // Robolectric's record of that request.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertFalse(activity.notificationPermissionHandler.isNotificationGranted)
        // Delivers the answer as the system would, with the request's own code and permission
        // list.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertTrue(activity.notificationPermissionHandler.isNotificationGranted)
    }

    @Test
    fun dataMessagesReachThePageButChatMessagesDoNot() {
        start()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // setupService creates the service and runs its onCreate; the Bundle's strings become the
        // message's data map.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("notificationType", "peerStory") }))
        // The broadcast must be limited to the app's own package.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
        // The data arrives re-encoded as a JSON string inside a double-quoted field, hence the
        // escaped quotes.
        assertTrue(lastScript().contains("""inAppNotificationType: "{\"notificationType\":\"peerStory\"}""""))
        assertTrue(lastScript().endsWith("'https://www.webapp.example')"))
        // The count is kept to show that a message with chatRoomUid adds no script at all.
        val count = scripts().size
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("chatRoomUid", "room-1") }))
        assertEquals(count, scripts().size)
    }

    @Test
    fun notificationTapsAtStartAndLaterReachThePage() {
        // The apostrophe checks that values are escaped inside the single-quoted field, giving
        // 'It\'s new'.
        start(Intent(Intent.ACTION_MAIN).putExtra("notificationType", "genericModal").putExtra("genericModalTitle", "It's new"))
        val atStart = scripts().last { it.contains("notificationType") }
        assertTrue(atStart.contains("""notificationType: 'genericModal'"""))
        assertTrue(atStart.contains("""genericModalTitle: 'It\'s new'"""))
        assertTrue(atStart.endsWith("'https://www.webapp.example')"))
        // newIntent delivers to the running activity, so taps after launch are covered as well as
        // the launch intent.
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("notificationType", "trait").putExtra("traitSlug", "calm"))
        assertTrue(lastScript().contains("""notificationType: 'trait'"""))
        assertTrue(lastScript().contains("""traitSlug: 'calm'"""))
    }
}
