/*
 * Starts the app, checks the loaded URL and WebView settings, and prints what was posted to the
 * page.
 */
package com.miraro.dimensional

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    /** The app's start; also the README's runner: -Dapp.link and -Dapp.extras (key=value,...) go into its intent. */
    @Test
    fun startLoadsTheWebAppWithTheBridge() {
        val intent = Intent(Intent.ACTION_MAIN)
        // When neither property is set, the intent stays a plain ACTION_MAIN.
        System.getProperty("app.link")?.let { intent.data = Uri.parse(it) }
        // Each pair splits at its first "=", so a=1,b=x=y gives a to 1 and b to x=y. A pair with
        // no "=" uses the whole text as both key and value.
        System.getProperty("app.extras")?.split(",")?.forEach { intent.putExtra(it.substringBefore("="), it.substringAfter("=")) }
        start(intent)
        val loadedUrl = shadowOf(webView).lastLoadedUrl
        println("Loaded URL: $loadedUrl")
        println("Bridge: Android -> ${bridge.javaClass.name}")
        scripts().forEach { println("Posted: $it") }
        assertEquals("https://www.webapp.example", loadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }
}
