/*
 * Forwards the data carried by a clicked notification's intent to the page loaded in a WebView.
 * handleNotificationClick reads a fixed set of string extras and escapes each one for a
 * single-quoted JavaScript literal. It then builds a window.postMessage call whose payload is the
 * JSON string of an object with one field per extra. That call is posted to the WebView and
 * evaluated there, and nothing is sent when the intent carries no notificationType.
 */
package com.miraro.dimensional.helpers

import android.content.Intent
import android.util.Log
import android.webkit.WebView

// Escapes a value for use inside a single-quoted JavaScript string literal.
private fun String?.escapeJs(): String = toString()
    .replace("\\", "\\\\")
    .replace("'", "\\'")
    .replace("\n", "\\n")
    .replace("\r", "\\r")
    .replace("\u2028", "\\u2028")
    .replace("\u2029", "\\u2029")

fun handleNotificationClick(intent: Intent, webview: WebView) {
    Log.d("INFO", "Handling message")
    // Each extra is read as a String, so an extra that is absent or stored under another type
    // comes back null.
    val notificationType = intent.getStringExtra("notificationType")
    val snippetSlug = intent.getStringExtra("snippetSlug")
    val dimensionSlug = intent.getStringExtra("dimensionSlug")
    val peerUid = intent.getStringExtra("peerUid")
    val genericModalTitle = intent.getStringExtra("genericModalTitle")
    val genericModalBody = intent.getStringExtra("genericModalBody")
    val traitSlug = intent.getStringExtra("traitSlug")
    val traitType = intent.getStringExtra("traitType")
    val storySlug = intent.getStringExtra("storySlug")
    val linkUrl = intent.getStringExtra("linkUrl")
    val personalityAnalysisSlug = intent.getStringExtra("personalityAnalysisSlug")
    val compatibilitySnippetSlug = intent.getStringExtra("compatibilitySnippetSlug")
    val reportSlug = intent.getStringExtra("reportSlug")
    val participantUids = intent.getStringExtra("participantUids")
    val periodicQuizSlug = intent.getStringExtra("periodicQuizSlug")
    val resultSnippetSlug = intent.getStringExtra("resultSnippetSlug")
    val insightDeliveryId = intent.getStringExtra("insightDeliveryId")
    val commentId = intent.getStringExtra("commentId")
    val contentType = intent.getStringExtra("contentType")
    val contentSlug = intent.getStringExtra("contentSlug")
    val peerStorySlug = intent.getStringExtra("peerStorySlug")
    val assessmentSlug = intent.getStringExtra("assessmentSlug")
    val assessmentType = intent.getStringExtra("assessmentType")

    // Only attempt to pass data to the web page if there's a notificationType.
    notificationType?.let {
        // WebView calls have to run on the view's own thread, so evaluation is queued with post
        // and the function can be called from another thread.
        webview.post {
            // A null extra is not left out: Kotlin's toString on null gives the text null, so the
            // page receives, for example, snippetSlug: 'null'. Escaping backslashes, quotes, line
            // breaks and U+2028/U+2029 stops a value such as O'Brien from ending the literal
            // early. The second postMessage argument limits delivery to windows of that fixed
            // origin.
            val message = """window.postMessage(JSON.stringify({notificationType: '${notificationType.escapeJs()}', snippetSlug: '${snippetSlug.escapeJs()}', dimensionSlug: '${dimensionSlug.escapeJs()}', peerUid: '${peerUid.escapeJs()}', peerStorySlug: '${peerStorySlug.escapeJs()}', genericModalTitle: '${genericModalTitle.escapeJs()}', genericModalBody: '${genericModalBody.escapeJs()}', traitSlug: '${traitSlug.escapeJs()}', traitType: '${traitType.escapeJs()}', storySlug: '${storySlug.escapeJs()}', linkUrl: '${linkUrl.escapeJs()}', personalityAnalysisSlug: '${personalityAnalysisSlug.escapeJs()}', compatibilitySnippetSlug: '${compatibilitySnippetSlug.escapeJs()}', reportSlug: '${reportSlug.escapeJs()}', periodicQuizSlug: '${periodicQuizSlug.escapeJs()}', resultSnippetSlug: '${resultSnippetSlug.escapeJs()}', insightDeliveryId: '${insightDeliveryId.escapeJs()}', commentId: '${commentId.escapeJs()}', contentType: '${contentType.escapeJs()}', contentSlug: '${contentSlug.escapeJs()}', assessmentSlug: '${assessmentSlug.escapeJs()}', assessmentType: '${assessmentType.escapeJs()}', participantUids: '${participantUids.escapeJs()}'}), 'https://www.webapp.example')"""
            // The callback only logs the JSON-encoded value the expression returned, and that
            // value is never used further.
            webview.evaluateJavascript(message) { result ->
                Log.d("INFO", "JavaScript result: $result")
            }
        }
    }
}
