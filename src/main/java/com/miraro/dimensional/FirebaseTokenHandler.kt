/*
 * Fetches the device's FCM registration token, keeps it in fcmToken and pushes it into the
 * WebView's page via window.postMessage. If the fetch fails, it is only logged and fcmToken stays
 * null.
 */
package com.miraro.dimensional

import android.util.Log
import android.webkit.WebView

import com.google.firebase.messaging.FirebaseMessaging

class FirebaseTokenHandler(private val mainWebView: WebView) {
    var fcmToken: String? = null

    fun fetchFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("MainActivity", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            Log.d("MainActivity", "FCM Registration token: $token.")
            fcmToken = token
            sendFcmTokenToWebView()
        }
    }

    private fun sendFcmTokenToWebView() {
        fcmToken?.let { token ->
            mainWebView.post {
                // The target origin argument limits delivery to a page from that origin.
                mainWebView.evaluateJavascript(
                    "window.postMessage(JSON.stringify({fcmToken: '$token'}), 'https://www.webapp.example')",
                    null
                )
            }
        }
    }

}
