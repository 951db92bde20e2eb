/*
 * Exercises bridge calls whose effects land in Firebase, Mixpanel, cookies, the review flow,
 * intents, the clipboard and the vibrator. Each test checks the effect directly on the Android or
 * library object.
 */
package com.miraro.dimensional

import android.content.ClipboardManager
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.webkit.CookieManager
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BridgeCallsTest : AppTest() {

    @Test
    fun clearDataEndsTheSession() {
        start()
        // Signs in first, so clearData has a session to end. idle lets the sign-in callback run.
        bridge.sendIdToken("user-token")
        idle()
        // Kept so the test can show that clearing gives Mixpanel a new distinct ID.
        val distinctId = MainActivity.mp!!.distinctId
        CookieManager.getInstance().setCookie(MainActivity.WEB_APP_URL, "session=1")
        bridge.clearData()
        assertNull(MainActivity.currentUser)
        assertNull(MainActivity.auth.currentUser)
        assertNull(CookieManager.getInstance().getCookie(MainActivity.WEB_APP_URL))
        assertNotEquals(distinctId, MainActivity.mp!!.distinctId)
    }

    @Test
    fun reviewFlowIsRequestedAndLaunched() {
        start()
        val launched = mutableListOf<Any>()
        val fake = FakeReviewManager(activity)
        // Delegates everything to FakeReviewManager and records only the launch. The test
        // therefore sees whether the bridge got as far as launching the flow.
        MainActivity.reviewManager = object : ReviewManager by fake {
            override fun launchReviewFlow(activity: android.app.Activity, reviewInfo: com.google.android.play.core.review.ReviewInfo) =
                fake.launchReviewFlow(activity, reviewInfo).also { launched += reviewInfo }
        }
        bridge.triggerInAppReview()
        idle()
        // Exactly one launch: the request returned a ReviewInfo, and it was launched once.
        assertEquals(1, launched.size)
    }

    @Test
    fun smallCalls() {
        start()
        // A blank URL is expected to start nothing.
        bridge.openInNewTab(" ")
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.openInNewTab("https://example.org/terms")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/terms", browser.action to browser.dataString)

        bridge.copyToClipboard("invite-code")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("invite-code", clipboard.primaryClip!!.getItemAt(0).text)

        bridge.onHaptic()
        // Robolectric's vibrator shadow records the predefined effect it was given.
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(activity.getSystemService(Vibrator::class.java)).effectId)

        bridge.onGoToNotificationSettings()
        val settings = shadowOf(activity).nextStartedActivity
        // The notification settings page for this app, named through EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
