package com.miraro.dimensional.helpers

import android.webkit.CookieManager
import android.webkit.WebView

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
