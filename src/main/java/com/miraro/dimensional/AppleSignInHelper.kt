/*
 * Runs a Firebase OAuth sign-in through the "apple.com" provider and reports the outcome through
 * three callbacks. startSignIn resumes a sign-in result that Firebase is still holding if there is
 * one; otherwise it launches the provider flow on the activity. Either way, the returned OAuth
 * credential goes to handleSignInSuccess. That method signs in again with MainActivity.auth,
 * force-refreshes the current user's ID token, stores the user in MainActivity.currentUser and
 * only then calls onSignInSuccess. Cancellation is reported only on the freshly launched path.
 */
package com.miraro.dimensional

import android.app.Activity
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthCredential
import com.google.firebase.auth.OAuthProvider

class AppleSignInHelper(
    private val activity: Activity,
    private val onSignInSuccess: (String) -> Unit,
    private val onSignInFailure: () -> Unit,
    private val onSignInCancel: () -> Unit
) {

    private val provider: OAuthProvider.Builder = OAuthProvider.newBuilder("apple.com")
    private val firebaseAuth = FirebaseAuth.getInstance()

    fun startSignIn() {
        Log.d("Info", "Triggered apple login")
        // A non-null pending result means an earlier provider flow is still in progress, so it is
        // awaited instead of starting a second one.
        val pendingResultTask = firebaseAuth.pendingAuthResult
        if (pendingResultTask != null) {
            // There's a pending operation
            pendingResultTask
                .addOnSuccessListener { authResult ->
                    handleSignInSuccess(authResult.credential as OAuthCredential)
                }
                .addOnFailureListener {
                    onSignInFailure()
                }
        } else {
            val signInTask = firebaseAuth.startActivityForSignInWithProvider(activity, provider.build())
            signInTask
                .addOnSuccessListener { authResult ->
                    handleSignInSuccess(authResult.credential as OAuthCredential)
                }
                .addOnFailureListener { e ->
                    Log.e("AppleSigninHelper", "Sign-in failed: ${e.message}")
                    onSignInFailure()
                }
                .addOnCanceledListener {
                    Log.e("AppleSigninHelper", "Sign-in canceled")
                    onSignInCancel()
                }
        }
    }

    private fun handleSignInSuccess(credential: OAuthCredential) {
        MainActivity.auth.signInWithCredential(credential)
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    // The user is read from firebaseAuth, not from MainActivity.auth. If it is
                    // null, no callback runs at all.
                    val user = firebaseAuth.currentUser
                    user?.getIdToken(true)?.addOnCompleteListener { tokenTask ->
                        if (tokenTask.isSuccessful) {
                            // A missing token is passed on as an empty string.
                            val idToken = tokenTask.result?.token
                            MainActivity.currentUser = user
                            onSignInSuccess(idToken ?: "")
                        } else {
                            onSignInFailure()
                        }
                    }
                } else {
                    onSignInFailure()
                }
            }
    }
}
