package com.miraro.dimensional

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import org.json.JSONObject

// Forwards notification payloads received as broadcasts to the WebView
class MessageReceiver(private val mainWebView: WebView) : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    Log.d("INFO", "BroadcastReceiver onReceive called")
    val payload = intent?.getBundleExtra("payloadData")
    Log.d("INFO", "Payload data received: $payload")
    if (payload != null) {
      for (key in payload.keySet()) {
        Log.d("INFO", "Payload key: $key, value: ${payload.getString(key)}")
      }
      // Values are read with getString, so extras that are not strings map to null.
      val payloadMap = payload.keySet().associateWith { payload.getString(it) }

      // If chatRoomUid is in the payload, skip posting to WebView
      if (payloadMap.containsKey("chatRoomUid")) {
        Log.d("INFO", "Payload contains chatRoomUid, skipping WebView post.")
        // Chat payloads never reach the page.
        return
      }
      // The payload is serialized here and quoted again below, so the page gets a nested string.
      // For example, {"a":"b"} arrives as inAppNotificationType: "{\"a\":\"b\"}".
      val payloadJson = JSONObject(payloadMap).toString()

      Log.d("INFO PAYLOAD: ", payloadJson)
      // evaluateJavascript must run on the WebView's thread; post queues it there.
      mainWebView.post {
        // The payload is embedded as a properly escaped JS string literal
        val jsCode = "window.postMessage(JSON.stringify({inAppNotificationType: ${JSONObject.quote(payloadJson)}}), 'https://www.webapp.example')"
        mainWebView.evaluateJavascript(jsCode, null)
      }
    }
  }
}
