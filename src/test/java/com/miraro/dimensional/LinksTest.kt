/*
 * Checks that deep-link values reach the page on request and that a later link replaces them. It
 * also checks the reported app-link status and the settings screen opened for app links.
 */
package com.miraro.dimensional

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LinksTest : AppTest() {

    private val deepLink = "https://www.webapp.example/assessment?peerAssessmentLinkId=pa-1&recommenderUid=rec-1&view=friend"

    /**
     * Asks for all three values and returns the three scripts they posted, in request order.
     */
    private fun postedValues(): List<String> {
        bridge.checkForPeerAssessment()
        bridge.checkForRecommenderUid()
        bridge.checkForReferrerType()
        return scripts().takeLast(3)
    }

    @Test
    fun deepLinkValuesReachThePageOnRequest() {
        // The deep link travels inside a dynamic link's link parameter, and the values come from
        // its query.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.page.link/?link=" + Uri.encode(deepLink))))
        val expected = listOf("peerAssessmentLinkId: 'pa-1'", "recommenderUid: 'rec-1'", "referrer_type: 'friend'")
        postedValues().zip(expected).forEach { (script, value) -> assertTrue(script, script.contains(value)) }

        // A direct link delivered to the running activity goes through onNewIntent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.replace("pa-1", "pa-2"))))
        idle()
        assertTrue(postedValues()[0].contains("peerAssessmentLinkId: 'pa-2'"))

        bridge.clearPeerAssessmentLink()
        val count = scripts().size
        bridge.checkForPeerAssessment()
        // After clearing, asking again posts nothing, so the script count stays the same.
        assertEquals(count, scripts().size)
    }

    @Test
    fun appLinksStatusAndSettings() {
        start()
        bridge.getAppLinkStatus()
        // Robolectric publishes no domain verification service, so no host counts as verified.
        assertTrue(lastScript().contains("isAppLinksVerified: 'false'"))
        bridge.goToAppLinksSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, settings.action)
        assertEquals("package:com.miraro.dimensional", settings.dataString)
    }
}
