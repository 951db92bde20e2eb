package com.miraro.dimensional

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.util.Base64
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream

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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var webView: WebView
    lateinit var bridge: WebAppInterface
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        // FileProvider keeps the first run's cache folder for good; each test has a folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        webView = activity.findViewById(R.id.webview)
        bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
        idle()
        shadowOf(activity).clearNextStartedActivities()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The scripts posted to the page so far, after the main thread has run what it was handed. */
    fun scripts(): List<String> {
        idle()
        return Shadow.extract<RecordingWebView>(webView).scripts
    }

    fun lastScript() = scripts().last()

    /** A PNG of the given size as the page hands images over: base64 with its data URL prefix. */
    fun base64Image(width: Int, height: Int): String {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }
}
