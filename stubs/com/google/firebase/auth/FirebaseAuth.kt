// Stand-in for Firebase Auth (a sign-in service that can't be had here): only the members the app
// calls. Users are made on the device; the same credential or token always gives the same user.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /** No sign-in flow is ever left pending by this stand-in. */
    val pendingAuthResult: Task<AuthResult>? = null

    /** Stands for the provider's sign-in page, which signs the device's user in at once. */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        Tasks.forResult(AuthResult(OAuthCredential(provider.providerId, "${provider.providerId}:${activity.packageName}"), null))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        signIn("${credential.provider}:${credential.idToken}", credential.idToken, credential)

    fun signInWithCustomToken(token: String): Task<AuthResult> = signIn("custom:$token", token, null)

    private fun signIn(key: String, token: String?, credential: AuthCredential?): Task<AuthResult> {
        if (token.isNullOrBlank()) return Tasks.forException(IllegalArgumentException("No token given"))
        val user = FirebaseUser(UUID.nameUUIDFromBytes(key.toByteArray()).toString())
        currentUser = user
        return Tasks.forResult(AuthResult(credential, user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val credential: AuthCredential?, val user: FirebaseUser?)

open class AuthCredential(val provider: String, val idToken: String?)

class OAuthCredential(provider: String, idToken: String?) : AuthCredential(provider, idToken)

class FirebaseUser(val uid: String) {
    private var idToken: String? = null

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (forceRefresh || idToken == null) idToken = "$uid.${UUID.randomUUID()}"
        return Tasks.forResult(GetTokenResult(idToken))
    }
}

class GetTokenResult(val token: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

class OAuthProvider private constructor(val providerId: String) {
    class Builder(private val providerId: String) {
        fun build() = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}
