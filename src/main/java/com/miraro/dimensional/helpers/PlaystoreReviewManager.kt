/*
 * Asks the Play In-App Review API for a review in two asynchronous steps. requestReviewFlow yields
 * a ReviewInfo, and only when that task succeeds is launchReviewFlow started on the given
 * activity. The outcome of each step is only logged.
 */
package com.miraro.dimensional.helpers

import android.util.Log
import androidx.activity.ComponentActivity
import com.google.android.play.core.review.ReviewManager

fun requestReview(reviewManager: ReviewManager, activity: ComponentActivity) {

    val request = reviewManager.requestReviewFlow()
    request.addOnCompleteListener { task ->
        if (task.isSuccessful) {
            // We can get the ReviewInfo object
            val reviewInfo = task.result
            val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
            flow.addOnSuccessListener {
                Log.d("INFO", "Review was successful")
            }.addOnFailureListener { exception ->
                Log.d("INFO", "Review was unsuccessful $exception")
            }
        } else {
            Log.d("INFO", "Review was not created")
        }
    }
}
