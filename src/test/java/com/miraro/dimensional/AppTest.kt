package com.miraro.dimensional

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app evaluates in the WebView, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Starts MainActivity as Android does and talks to it as the page does, through its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    lateinit var activity: MainActivity
    lateinit var webView: WebView
    lateinit var bridge: WebAppInterface

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.webview)
        bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The scripts posted to the page so far, after the main thread has run what it was handed. */
    fun scripts(): List<String> {
        idle()
        return Shadow.extract<RecordingWebView>(webView).scripts
    }

    fun lastScript() = scripts().last()
}
