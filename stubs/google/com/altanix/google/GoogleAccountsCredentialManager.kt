/*
 * Stand-in for Google's sign-in service (not part of this project), for the Robolectric host only:
 * a shadow of the platform's android.credentials.CredentialManager, which Credential Manager calls
 * on Android 14 and later. It answers a sign-in-with-Google request from the Google accounts on the
 * device (AccountManager, type "com.google") with an unsigned ID token (a JWT whose "email" claim
 * is the first account's name). With no account it fails as Credential Manager does when there is
 * no credential. Registered in src/test/resources/robolectric.properties; phones use the real one.
 */
package com.altanix.google

import android.accounts.AccountManager
import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleAccountsCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val type = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
        if (account == null || request.credentialOptions.none { it.type == type }) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account")) }
            return
        }
        val now = System.currentTimeMillis() / 1000
        val token = listOf(
            JSONObject().put("alg", "none").put("typ", "JWT"),
            JSONObject().put("iss", "https://accounts.google.com").put("sub", account.name.hashCode().toString())
                .put("email", account.name).put("email_verified", true).put("iat", now).put("exp", now + 3600),
        ).joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray()) }
        val data = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(token).build().data
        executor.execute { callback.onResult(GetCredentialResponse(Credential(type, data))) }
    }
}
