/*
 * Drives Google, Apple and page-token sign-in through the bridge and checks
 * MainActivity.currentUser and what the page is sent. One Tap is offered only when AccountManager
 * holds a com.google account. Without one the stub's beginSignIn fails, and the app must fall back
 * to the classic GoogleSignIn screen. Every picker or screen is answered by hand with an Intent
 * whose "idToken" extra carries the token; a missing extra must be reported as a failure. On
 * success the posted firebaseIdToken starts with the user's uid and a dot, the form the stub's
 * getIdToken uses.
 */
package com.miraro.dimensional

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {

    @Before
    fun signedOut() {
        // currentUser is reached through the class, so it is cleared before each test to start
        // signed out.
        MainActivity.currentUser = null
    }

    /** Answers the device's account picker that One Tap opened. */
    private fun answerPicker(resultCode: Int, answer: Intent?) {
        // Idling first lets the beginSignIn task's listener open the picker;
        // lastIntentSenderRequest is Robolectric's record of that launch.
        idle()
        val picker = shadowOf(activity).lastIntentSenderRequest
        shadowOf(activity).callOnActivityResult(picker.requestCode, resultCode, answer)
        idle()
    }

    /** Answers the classic sign-in screen that the app falls back to. */
    private fun answerClassic(answer: Intent) {
        bridge.triggerGoogleLogin()
        idle()
        val classic = shadowOf(activity).nextStartedActivityForResult.intent
        // The action check proves the fallback opened GoogleSignInClient's sign-in intent and not
        // some other activity.
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, classic.action)
        shadowOf(activity).receiveResult(classic, Activity.RESULT_OK, answer)
        idle()
    }

    /**
     * Counts every failure script so far, so assertions compare running totals, not just the last
     * script.
     */
    private fun failures() = scripts().count { it.contains("\"signInError\":\"failed\"") }

    @Test
    fun googleOneTapWithAnAccountOnTheDevice() {
        shadowOf(AccountManager.get(app)).addAccount(Account("ann@example.com", "com.google"))
        start()
        bridge.triggerGoogleLogin()
        // A cancelled picker must be posted as cancelled, not failed, and must sign no one in.
        answerPicker(Activity.RESULT_CANCELED, null)
        assertTrue(lastScript().contains("\"signInError\":\"cancelled\""))
        assertNull(MainActivity.currentUser)

        bridge.triggerGoogleLogin()
        // An OK answer without the idToken extra gives no credential and must count as the first
        // failure.
        answerPicker(Activity.RESULT_OK, Intent())
        assertEquals(1, failures())

        bridge.triggerGoogleLogin()
        answerPicker(Activity.RESULT_OK, Intent().putExtra("idToken", "google-id-token"))
        val user = MainActivity.currentUser!!
        // The stub's getIdToken builds tokens as uid, a dot, then a random UUID, so this prefix
        // ties the posted token to the signed-in user.
        assertTrue(lastScript().contains("\"firebaseIdToken\":\"${user.uid}."))
    }

    @Test
    fun googleWithoutAnAccountFallsBackToTheClassicSignIn() {
        start()
        // No account was added, so beginSignIn fails; an empty answer makes
        // getSignedInAccountFromIntent fail with SIGN_IN_REQUIRED.
        answerClassic(Intent())
        assertEquals(1, failures())
        // Firebase rejects an empty ID token.
        answerClassic(Intent().putExtra("idToken", ""))
        // Failures accumulate over the test, so this second refusal makes 2.
        assertEquals(2, failures())
        answerClassic(Intent().putExtra("idToken", "google-id-token"))
        assertTrue(lastScript().contains("\"firebaseIdToken\":\"${MainActivity.currentUser!!.uid}."))
    }

    @Test
    fun appleSignInPostsAToken() {
        start()
        // The stub's provider sign-in succeeds at once with a providerId:packageName token, so no
        // screen needs answering; idle() lets the chain finish.
        bridge.triggerAppleLogin()
        idle()
        assertTrue(lastScript().contains("\"firebaseIdToken\":\"${MainActivity.currentUser!!.uid}."))
    }

    @Test
    fun thePagesTokenSignsTheNativeSessionIn() {
        start()
        // An empty token must leave the user signed out; the Firebase stub refuses blank tokens in
        // every sign-in call.
        bridge.sendIdToken("")
        idle()
        assertNull(MainActivity.currentUser)
        bridge.sendIdToken("page-token")
        idle()
        assertNotNull(MainActivity.currentUser)
    }
}
