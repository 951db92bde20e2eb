/*
 * Checks that analytics events and profiles reach Mixpanel and that sharing starts the expected
 * intents. A local HTTP server receives Mixpanel's requests. Each analytics test points the
 * running Mixpanel instance at it, drives the bridge as the page would, then waits for the
 * matching request. Share tests read intents from Robolectric's queue of started activities and
 * install packages to switch the app checks.
 */
package com.miraro.dimensional

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AnalyticsAndShareTest : AppTest() {

    /** Stands for Mixpanel's servers: keeps each request's path and decoded data. */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val data = URLDecoder.decode(exchange.requestBody.readBytes().decodeToString(), "UTF-8").substringAfter("data=")
            requests += "${exchange.requestURI.path} ${java.util.Base64.getDecoder().decode(data).decodeToString()}"
            // Answers 200 with a one-byte body, "1", whose length is declared here.
            exchange.sendResponseHeaders(200, 1)
            exchange.responseBody.use { it.write('1'.code) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun startWithLocalMixpanel() {
        start()
        // Must follow start(), because MainActivity.mp is created in onCreate.
        MainActivity.mp!!.setServerURL("http://127.0.0.1:${server.address.port}")
    }

    /** The next request to the path that holds the text, flushing again while Mixpanel has not sent it. */
    private fun nextRequest(path: String, text: String) = (1..20).firstNotNullOf {
        MainActivity.mp!!.flush()
        Thread.sleep(500)
        requests.toList().firstOrNull { request -> request.startsWith(path) && request.contains(text) }
    }

    @Test
    fun eventsAndProfilesReachMixpanel() {
        startWithLocalMixpanel()
        // Properties that are not JSON; the test expects no request to contain this event.
        bridge.trackEvent("Quiz Finished", "not json")
        bridge.trackEvent("Quiz Started", """{"quiz":"calm"}""")
        val event = nextRequest("/track", "Quiz Started")
        assertTrue(event, event.contains("\"event\":\"Quiz Started\"") && event.contains("\"quiz\":\"calm\""))
        // Checked only once Quiz Started has arrived.
        assertTrue(requests.none { it.contains("Quiz Finished") })

        bridge.setPeople("""{"plan":"free"}""", "user-7")
        // setPeople switches the distinct ID to the given user, and the profile update is sent
        // under that ID.
        assertEquals("user-7", MainActivity.mp!!.distinctId)
        val profile = nextRequest("/engage", "user-7")
        assertTrue(profile, profile.contains("\"plan\":\"free\"") && profile.contains("user-7"))
    }

    @Test
    fun sharedTextIsTrackedWithTheChosenApp() {
        startWithLocalMixpanel()
        // The last two arguments are expected back as source and type in the tracked event.
        bridge.onSystemShare("https://www.webapp.example/story", true, "story", "link")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The system's chooser reports the picked app through the callback that the app handed it.
        val callback = PendingIntent.getBroadcast(
            activity, 100, Intent(activity, ShareIntentReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        )
        // The fill-in intent adds the chosen component, whose package ShareIntentReceiver tracks
        // as the app.
        callback.send(activity, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.whatsapp", "Share")))
        idle()
        val event = nextRequest("/track", "System Share")
        assertTrue(event, event.contains("\"event\":\"System Share\""))
        assertTrue(event, event.contains("\"source\":\"story\"") && event.contains("\"type\":\"link\"") && event.contains("com.whatsapp"))
    }

    @Test
    fun imagesAreSharedThroughTheFileProvider() {
        start()
        val image = base64Image(20, 10)
        bridge.onSystemShareImage(image)
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT, and the image URI sits in that inner
        // intent.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        val shared = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // Flag 0 is Base64.DEFAULT, as in cacheSharedImage. The provider must return exactly the
        // decoded bytes.
        assertArrayEquals(android.util.Base64.decode(image.substringAfter("base64,"), 0), shared)
    }

    @Test
    fun instagramAndSnapchatSharesNeedTheirApps() {
        start()
        val image = base64Image(20, 10)
        bridge.shareDailyStory(image)
        bridge.shareToSnapChat(image)
        // The second share posts after the first, so the first share's message is searched among
        // all scripts.
        assertTrue(scripts().any { it.contains("\"instagramStoryShared\":false") })
        assertTrue(lastScript().contains("\"snapChatInstalled\":false"))
        // With neither package installed, no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        listOf("com.instagram.android", "com.snapchat.android").forEach {
            // Registering the two packages makes both installed checks pass.
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        bridge.shareDailyStory(image)
        assertTrue(lastScript().contains("\"instagramStoryShared\":true"))
        assertEquals("com.instagram.share.ADD_TO_STORY", shadowOf(activity).nextStartedActivity.action)
        // A second bridge entry point leads to the same story intent.
        bridge.shareToInstagramQuiz(image)
        assertEquals("com.instagram.share.ADD_TO_STORY", shadowOf(activity).nextStartedActivity.action)
        bridge.shareToSnapChat(image)
        assertEquals("com.snapchat.android", shadowOf(activity).nextStartedActivity.`package`)
    }
}
