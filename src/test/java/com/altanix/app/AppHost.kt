package com.altanix.app

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's host here: starts MainActivity under Robolectric against the server that the api.base
 * property names (or an in-process backend stand-in), signs up a new user (or, with -Dgoogle.account,
 * adds that Google account to the device and continues with Google) and prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    init { if (System.getProperty("api.base").isNullOrBlank()) Backend.server }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun show(t: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("\n== $t ==\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }

    private fun click(t: String) = rule.onNodeWithText(t).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun run() {
        show("Welcome Back")
        val google = System.getProperty("google.account").orEmpty()
        if (google.isNotBlank()) {
            shadowOf(AccountManager.get(rule.activity)).addAccount(Account(google, "com.google"))
            click("G   Continue with Google"); show("Tap to connect")
        } else {
            click("Sign up")
            rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("user${System.currentTimeMillis()}@example.com")
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("longpassword1")
            click("Sign Up")
            show("Great"); click("Great")
        }
        listOf("Home", "Locations", "Upgrade", "Referrals", "Account").forEach { click(it); rule.waitForIdle(); show(it) }
    }
}
