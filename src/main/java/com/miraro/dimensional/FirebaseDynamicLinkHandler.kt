/*
 * Resolves a Firebase Dynamic Link from an incoming intent and hands three query parameters to
 * onLinkReceived. Both listeners are scoped to the activity. When the intent carries no link data,
 * the callback is not invoked. Failures are only logged.
 */
package com.miraro.dimensional

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

class FirebaseDynamicLinkHandler(
    private val activity: Activity,
    private val onLinkReceived: (String?, String?, String?) -> Unit  // Callback function to handle data
) {

    fun handleDynamicLink(intentData: Intent) {
        val dynamicLink = FirebaseDynamicLinks.getInstance().getDynamicLink(intentData)
        dynamicLink.addOnSuccessListener(activity) { data ->
            if (data != null) {
                val deepLink = data.link
                // Any parameter absent from the link, or a null link, arrives at the callback as
                // null.
                val peerAssessmentLinkId = deepLink?.getQueryParameter("peerAssessmentLinkId")
                val recommenderUid = deepLink?.getQueryParameter("recommenderUid")
                val view = deepLink?.getQueryParameter("view")
                Log.d("FirebaseDynamicLinkHandler", "Peer Assessment Link ID: $peerAssessmentLinkId")
                Log.d("FirebaseDynamicLinkHandler", "recommenderUid: $recommenderUid")
                Log.d("FirebaseDynamicLinkHandler", "view: $view")

                onLinkReceived(peerAssessmentLinkId, recommenderUid, view)
            }
        }.addOnFailureListener(activity) { e ->
            Log.w("FirebaseDynamicLinkHandler", "getDynamicLink:onFailure", e)
        }
    }
}
