// Stand-in for Google Identity's One Tap sign-in (a sign-in service and the device's account
// picker, which can't be had here): only the members the app calls. beginSignIn offers the
// device's account picker when the device has a Google account; the picker answers with the chosen
// account's ID token in the extra "idToken".
package com.google.android.gms.auth.api.identity

import android.accounts.AccountManager
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic
    fun getSignInClient(activity: Activity) = SignInClient(activity)
}

class SignInClient(private val activity: Activity) {
    fun beginSignIn(request: BeginSignInRequest): Task<BeginSignInResult> {
        if (AccountManager.get(activity).getAccountsByType("com.google").isEmpty()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        }
        val picker = Intent(ACTION_PICK_ACCOUNT).putExtra("serverClientId", request.idTokenOptions?.serverClientId)
        return Tasks.forResult(BeginSignInResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE)))
    }

    fun getSignInCredentialFromIntent(data: Intent?): SignInCredential =
        SignInCredential(data?.getStringExtra("idToken") ?: throw ApiException(Status(CommonStatusCodes.CANCELED)))

    companion object {
        const val ACTION_PICK_ACCOUNT = "com.google.android.gms.auth.api.identity.PICK_ACCOUNT"
    }
}

class BeginSignInResult(val pendingIntent: PendingIntent)

class SignInCredential(val googleIdToken: String?)

class BeginSignInRequest private constructor(val idTokenOptions: GoogleIdTokenRequestOptions?) {
    class Builder {
        private var idTokenOptions: GoogleIdTokenRequestOptions? = null
        fun setGoogleIdTokenRequestOptions(options: GoogleIdTokenRequestOptions) = apply { idTokenOptions = options }
        fun build() = BeginSignInRequest(idTokenOptions)
    }

    class GoogleIdTokenRequestOptions private constructor(val serverClientId: String?) {
        class Builder {
            private var serverClientId: String? = null
            fun setSupported(supported: Boolean) = this
            fun setServerClientId(id: String) = apply { serverClientId = id }
            fun setFilterByAuthorizedAccounts(filter: Boolean) = this
            fun build() = GoogleIdTokenRequestOptions(serverClientId)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
