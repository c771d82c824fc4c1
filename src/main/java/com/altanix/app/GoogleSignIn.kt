/*
 * Gets a Google ID token through Credential Manager and reads the email claim from it. idToken()
 * builds a sign-in-with-Google request for the web client ID, runs it and turns every failure into
 * an ApiError with a message for the user. emailOf() decodes the token payload on the device and
 * returns an empty string if anything fails.
 */
package com.altanix.app

import android.content.Context
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

// Native Google Sign-In via Credential Manager. On success we get a Google
// ID token (a JWT whose claims include the user's email).
object GoogleSignIn {
    // The WEB client ID. Google's ID-token audience is the *server* (web)
    // client ID even for an Android app.
    private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /** Returns a Google ID token.
     *  Throws ApiError with a user-facing message when sign-in is cancelled or
     *  Google isn't available on the device, so the caller can show the
     *  email/password sign-in page instead. */
    suspend fun idToken(ctx: Context): String {
        return try {
            val option = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()
            // This suspends while the system credential flow runs, and the same context both
            // creates the manager and hosts its UI.
            val result = CredentialManager.create(ctx).getCredential(ctx, request)
            val cred = result.credential
            // Only a custom credential of the Google ID token type is accepted; any other
            // credential becomes an ApiError.
            if (cred is CustomCredential &&
                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                GoogleIdTokenCredential.createFrom(cred.data).idToken
            } else {
                throw ApiError("Google sign-in did not work. Please use your email and password.")
            }
        } catch (e: ApiError) {
            // It is rethrown unchanged so that the generic Exception handler below does not
            // replace its message.
            throw e
        } catch (e: androidx.credentials.exceptions.GetCredentialCancellationException) {
            throw ApiError("Google sign-in was cancelled.")
        } catch (e: androidx.credentials.exceptions.NoCredentialException) {
            // No Google account is available.
            throw ApiError("No Google account found on this phone. Add one in Settings, or use your email and password.")
        } catch (e: androidx.credentials.exceptions.GetCredentialException) {
            // Credential Manager isn't available. Show the email sign-in page.
            throw ApiError("Google sign-in is not available on this phone. Please use your email and password.")
        } catch (e: Exception) {
            // Any other failure, such as one inside createFrom, gets the same not-available
            // message.
            throw ApiError("Google sign-in is not available on this phone. Please use your email and password.")
        }
    }

    /** Email from a Google ID token (claims are base64url JSON in the middle part). */
    fun emailOf(idToken: String): String {
        return try {
            // This takes the middle segment of header.payload.signature; a token with no dot
            // throws here, so the result is an empty string.
            val payload = idToken.split(".")[1]
            val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            org.json.JSONObject(json).optString("email", "")
        } catch (_: Exception) { "" }
    }
}
