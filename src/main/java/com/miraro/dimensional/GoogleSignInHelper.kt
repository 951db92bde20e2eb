package com.miraro.dimensional

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * Runs One Tap sign-in with a classic Google Sign-In fallback, then exchanges the Google ID token
 * for a Firebase session. Both launchers are registered in init, so construct this before the
 * activity is started. The activity must be a MainActivity or the cast in init throws.
 */
class GoogleSignInHelper(
    // A reference to the Activity needed for launching intents and APIs.
    private val activity: Activity,
    // Callbacks to communicate results back to the Activity.
    private val onSignInSuccess: (String) -> Unit,
    private val onSignInFailure: () -> Unit,
    private val onSignInCancel: () -> Unit
) {

  // --- Google Sign-In Properties ---
  private val googleSignInLauncher: ActivityResultLauncher<IntentSenderRequest>
  private val googleSignInClassicLauncher: ActivityResultLauncher<Intent>
  private var oneTapClient: SignInClient = Identity.getSignInClient(activity)
  /**
   * Filtering by authorized accounts is off, so One Tap offers every Google account on the device,
   * not only ones used here before.
   */
  private var signInRequest: BeginSignInRequest
  private var googleSignInClient: GoogleSignInClient
  private var firebaseAuth: FirebaseAuth = Firebase.auth

  init {
    // Initialize the new One Tap sign-in launcher
    googleSignInLauncher = (activity as MainActivity).registerForActivityResult(
      ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
      if (result.resultCode == Activity.RESULT_OK) {
        try {
          // Throws ApiException when the result holds no credential, reported as a failure below.
          val credential = oneTapClient.getSignInCredentialFromIntent(result.data)
          val idToken = credential.googleIdToken
          // Without an ID token there is nothing to exchange with Firebase, so sign-in failed.
          if (idToken != null) {
            firebaseAuthWithGoogle(idToken)
          } else {
            onSignInFailure.invoke()
          }
        } catch (e: ApiException) {
          Log.d("INFO","Google sign-in failed: $e")
          Log.w("GoogleSignIn", "Google sign-in failed", e)
          onSignInFailure.invoke()
        }
      } else {
        // Every result code other than RESULT_OK, including errors, is reported as a cancel.
        onSignInCancel.invoke()
      }
    }

    // Initialize the classic Google Sign In launcher (as a fallback method)
    googleSignInClassicLauncher = activity.registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) { result ->
      if (result.resultCode == Activity.RESULT_OK) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        handleSignInResult(task)
      } else if (result.resultCode == Activity.RESULT_CANCELED) {
        Log.d("GoogleSignIn", "Google sign-in canceled")
        onSignInCancel.invoke()
      } else {
        Log.d("GoogleSignIn", "Google sign-in failed")
        onSignInFailure.invoke()
      }
    }

    // Configure sign-in request for One Tap
    signInRequest = BeginSignInRequest.builder()
      .setGoogleIdTokenRequestOptions(
        BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
          .setSupported(true)
          .setServerClientId(activity.getString(R.string.default_web_client_id))
          .setFilterByAuthorizedAccounts(false)
          .build()
      )
      .build()

    // Configure Google Sign In for the fallback classic sign in method
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestIdToken(activity.getString(R.string.default_web_client_id))
      .requestEmail()
      .build()

    googleSignInClient = GoogleSignIn.getClient(activity, gso)
  }

  /**
   * Public function to trigger the Google Sign-In flow.
   * Starts the One Tap UI and falls back to the classic sign-in on failure.
   */
  fun triggerGoogleLogin() {
    // Start One Tap UI flow with a fallback to the classic sign-in method
    oneTapClient.beginSignIn(signInRequest)
      .addOnSuccessListener { result ->
        try {
          val intentSenderRequest = IntentSenderRequest.Builder(result.pendingIntent.intentSender).build()
          googleSignInLauncher.launch(intentSenderRequest)
        } catch (e: IntentSender.SendIntentException) {
          Log.e("GoogleSignIn", "Couldn't start One Tap UI: ${e.localizedMessage}")
        }
      }
      .addOnFailureListener { e ->
        Log.d("GoogleSignIn", "Error signing in: $e")
        // Any failure to begin One Tap falls back to the classic intent instead of reporting failure.
        launchClassicGoogleSignIn()
      }
      .addOnCanceledListener {
        onSignInCancel.invoke()
      }
  }

  /**
   * Launches the classic Google Sign-In intent as a fallback.
   */
  private fun launchClassicGoogleSignIn() {
    val signInIntent = googleSignInClient.signInIntent
    googleSignInClassicLauncher.launch(signInIntent)
  }

  /**
   * Handles the result from the classic sign-in flow.
   */
  private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
    try {
      // Passing ApiException's class rethrows a failed task's ApiException so the catch below
      // receives it.
      val account = completedTask.getResult(ApiException::class.java)
      val idToken = account?.idToken
      firebaseAuthWithGoogle(idToken!!)
    } catch (e: ApiException) {
      Log.w("GoogleSignIn", "signInResult:failed code=" + e.statusCode)
      onSignInFailure.invoke()
    }
  }

  /**
   * Authenticates with Firebase using the Google ID token.
   */
  private fun firebaseAuthWithGoogle(idToken: String) {
    val credential = GoogleAuthProvider.getCredential(idToken, null)
    // The listener is scoped to the activity, so it is dropped if the activity stops before
    // sign-in completes.
    MainActivity.auth.signInWithCredential(credential)
      .addOnCompleteListener(activity) { task ->
        if (task.isSuccessful) {
          // Call the success callback with the user's ID token
          val user = firebaseAuth.currentUser
          if (user != null) {
            // Passing true forces a server refresh, so the token handed on is newly issued rather
            // than cached.
            user.getIdToken(true)?.addOnCompleteListener { tokenTask ->
              firebaseAuthWithGoogleTokenResult(user, tokenTask)
            }
          }
        } else {
          Log.w("GoogleSignIn", "signInWithCredential:failure", task.exception)
          onSignInFailure.invoke()
        }
      }
  }

  /**
   * Handles the final token result.
   */
  private fun firebaseAuthWithGoogleTokenResult(user: FirebaseUser, tokenResult: Task<GetTokenResult>) {
    if (tokenResult.isSuccessful) {
      val idToken = tokenResult.result?.token
      // Set before the callback so the callback already sees the signed-in user.
      MainActivity.currentUser = user
      // A null token is passed on as an empty string.
      onSignInSuccess.invoke(idToken ?: "")
    } else {
      onSignInFailure.invoke()
    }
  }
}
