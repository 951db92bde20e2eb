package com.miraro.dimensional.helpers

import android.webkit.CookieManager
import android.webkit.WebView
import com.miraro.dimensional.MainActivity
import org.json.JSONObject

fun resetWebViewData(webView: WebView) {
    // Clear Cache
    webView.clearCache(true)

    // Clear Cookies
    val cookieManager = CookieManager.getInstance()
    // Passing null means no callback is given for when the removal completes. flush writes the
    // cleared cookie store to disk.
    cookieManager.removeAllCookies(null)
    cookieManager.flush()

    // Clear form data, history and SSL preferences
    webView.apply {
        clearFormData()
        clearHistory()
        clearSslPreferences()
    }
}

/** Posts a message to the web app, its values kept inside JSON strings. */
fun postMessageToPage(webView: WebView, message: JSONObject) {
    webView.post {
        webView.evaluateJavascript("window.postMessage(JSON.stringify($message), '${MainActivity.WEB_APP_URL}')", null)
    }
}
