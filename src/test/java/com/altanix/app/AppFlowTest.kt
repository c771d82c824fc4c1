package com.altanix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    init { Backend.server }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(t: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /** Taps by the node's click action: parts of the tall sign-in column lie below the window. */
    private fun click(t: String) = rule.onNodeWithText(t).performSemanticsAction(SemanticsActions.OnClick)

    private fun type(i: Int, s: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(s)

    @Test fun signUpShowsWelcomeAndTabsThenWrongPasswordIsRefused() {
        val email = "new${System.nanoTime()}@example.com"
        waitText("Welcome Back")
        click("Sign up")
        type(0, email); type(1, "longpassword1")
        click("Sign Up")
        waitText("Great")
        click("Great")
        listOf("Home", "Locations", "Upgrade", "Referrals", "Account").forEach { waitText(it) }
        click("Account")
        waitText("Log out")
        click("Log out")
        waitText("Welcome Back")
        type(1, "wrongpassword")
        click("Log In")
        waitText("Wrong email or password.")
    }
}
