/*
 * Keeps the email and password of "Keep me signed in" in the app's private preferences, so a
 * restart can sign in again; clear removes both.
 */
package com.altanix.app

import android.content.Context

object Vault {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("vault", Context.MODE_PRIVATE)

    /** The kept email and password, or null when none are kept. */
    fun load(ctx: Context): Pair<String, String>? {
        val p = prefs(ctx)
        val e = p.getString("email", null) ?: return null
        val pw = p.getString("password", null) ?: return null
        return e to pw
    }

    fun save(ctx: Context, email: String, password: String) {
        prefs(ctx).edit().putString("email", email).putString("password", password).apply()
    }

    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }
}
