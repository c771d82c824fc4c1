package com.altanix.app

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.google.mlkit.common.internal.MlKitInitProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    // AppCfg's states are made on main before any composition: made first by a load that the test
    // rule resumed on an IO thread, they are unreadable in a snapshot that was already taken.
    init { Backend.server; providers; AppCfg.announcementText }
    companion object {
        /** Android starts the manifest's content providers once per process; Robolectric leaves that to the test. */
        private val providers by lazy { Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.altanix.app.mlkitinitprovider") }
    }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The VpnManager and Nav objects outlive each test's Activity, but not its main looper: let a
     * running connect or disconnect finish, then sign out so the next test starts fresh.
     */
    @After fun signOut() {
        settle()
        if (VpnManager.loggedIn) VpnManager.logout()
        settle()
        Nav.tab = 0
        // Requests still in flight resume on Compose's main dispatcher. One that lands after the
        // test, when Robolectric clears the looper's queue, stops that dispatcher for later tests.
        repeat(5) { Thread.sleep(100); tick() }
    }

    private fun settle() = rule.waitUntil(40_000) { tick(); !VpnManager.busy }

    private fun waitText(t: String, ms: Long = 20_000) =
        try { rule.waitUntil(ms) { tick(); rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { println(rule.onRoot().printToString()); throw e }

    /** The app's delay() runs on the main looper, whose clock Robolectric moves only when told. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Taps by the node's click action: parts of the tall sign-in column lie below the window. */
    private fun click(t: String) = rule.onNodeWithText(t).performSemanticsAction(SemanticsActions.OnClick)

    /** The round connect button beside the "Tap to ..." line. */
    private fun tapRing() = rule.onNode(hasClickAction() and hasAnySibling(hasText("Tap to", substring = true)) and !hasText("", substring = true))
        .performSemanticsAction(SemanticsActions.OnClick)

    /** Android asks for the VPN permission first; the user grants it. */
    private fun grantVpn() = answer(null)

    /** Answers the activity that the app started for a result, as the user's OK would. */
    private fun answer(data: Intent?) = rule.runOnUiThread {
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    /** A receipt screenshot as the payment app shows it, saved as a PNG file. */
    private fun receipt(amount: String, ref: String): Uri {
        val bmp = Bitmap.createBitmap(1200, 560, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); c.drawColor(Color.WHITE)
        val p = Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }
        listOf("Payment successful", "-$amount", "Note $ref").forEachIndexed { i, t -> c.drawText(t, 50f, 130f + i * 150, p) }
        val f = File.createTempFile("receipt", ".png", rule.activity.cacheDir)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    private fun type(i: Int, s: String) = rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(s)

    /** A new user gets the free month of Premium; without it the daily free time counts. */
    private fun signUp(freeMonth: Boolean = true): String {
        val email = "new${System.nanoTime()}@example.com"
        waitText("Welcome Back")
        click("Sign up")
        type(0, email); type(1, "longpassword1")
        Backend.server.freeMonthDays = if (freeMonth) 30 else 0
        click("Sign Up")
        if (freeMonth) { waitText("Great"); click("Great") } else waitText("free time left today")
        Backend.server.freeMonthDays = 30
        return email
    }

    /** Waits until no node shows the text, as when a dialog has closed. */
    private fun gone(t: String) = rule.waitUntil(20_000) { tick(); rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }

    private fun logOut() {
        click("Account"); waitText("Log out"); click("Log out"); waitText("Welcome Back")
    }

    @Test fun signUpShowsWelcomeAndTabsThenWrongPasswordIsRefused() {
        signUp()
        waitText("Premium until")
        listOf("Home", "Locations", "Upgrade", "Referrals", "Account").forEach { waitText(it) }
        logOut()
        type(1, "wrongpassword")
        click("Log In")
        waitText("Wrong email or password.")
    }

    @Test fun forgotPasswordCodeSetsANewPasswordThatLogsIn() {
        val email = signUp()
        logOut()
        click("Forgot password?")
        click("Send reset code")
        waitText("we sent a 6-digit code")
        type(1, Backend.server.resetCodes.getValue(email)); type(2, "brandnewpass1")
        click("Change password")
        waitText("Password changed. Please log in.")
        type(1, "brandnewpass1")
        click("Log In")
        waitText("Signed in as")
        waitText("Premium until")
    }

    /** With no Google account the code's own message shows; with one added, Google signs in as it. */
    @Test fun continueWithGoogleSignsInWithTheDevicesAccount() {
        waitText("Welcome Back")
        click("G   Continue with Google")
        waitText("No Google account found on this phone.")
        val email = "g${System.nanoTime()}@gmail.com"
        shadowOf(AccountManager.get(rule.activity)).addAccount(Account(email, "com.google"))
        click("G   Continue with Google")
        waitText("Tap to connect")
        click("Account"); waitText(email)
        assertTrue(Backend.server.users.containsKey(email))
    }

    private fun startConnect() { waitText("Tap to connect"); tapRing(); grantVpn() }

    private fun connect() {
        startConnect()
        waitText("Tap to disconnect", 40_000)
        assertTrue(VpnManager.connected)
    }

    @Test fun connectSkipsTheDeadPortThenDisconnectsAndTheDeviceCanBeRemoved() {
        signUp(freeMonth = false)
        connect()
        val left = VpnManager.secondsLeft
        rule.waitUntil(5_000) { tick(); VpnManager.secondsLeft < left }
        tapRing()
        waitText("Tap to connect")
        assertEquals(false, VpnManager.connected)
        click("Account"); waitText("Remove")
        click("Remove"); waitText("Remove this device?")
        rule.onAllNodesWithText("Remove")[1].performSemanticsAction(SemanticsActions.OnClick)
        waitText("No devices yet.")
    }

    @Test fun fixMyInternetDropsTheTunnelAndNoFreeTimeLeftDisconnects() {
        val email = signUp(freeMonth = false)
        connect()
        click("Locations"); click("Fix my internet")
        waitText("Your normal internet connection is restored.")
        assertEquals(false, VpnManager.connected)
        click("Home"); connect()
        Backend.server.users.getValue(email).secondsLeft = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitText("Today's free time is finished.")
        assertEquals(false, VpnManager.connected)
    }

    @Test fun noAnsweringPortGivesTheNetworkError() {
        Backend.server.offerLivePort = false
        try {
            signUp()
            startConnect()
            waitText("Could not reach the Harbor server", 40_000)
            assertEquals(false, VpnManager.connected)
        } finally { Backend.server.offerLivePort = true }
    }

    @Test fun upgradeOrderRefusesAnEmptyReportThenSendsOne() {
        signUp()
        click("Upgrade")
        waitText("You are Premium"); click("⭐ See subscriptions")
        waitText("Choose"); click("Choose")
        waitText("Write this reference")
        click("Report a problem"); click("Send my problem to support")
        waitText("Please describe the problem or add a screenshot.")
        type(0, "Paid twice")
        click("Send my problem to support")
        waitText("We are checking your payment"); rule.onNodeWithText("Report sent.", substring = true).assertExists()
    }

    /** Alipay's QR code shows; a receipt with the wrong amount is refused, a right one waits for the check. */
    @Test fun payViewShowsTheQrAndChecksTheReceipt() {
        signUp(freeMonth = false)
        click("Upgrade"); waitText("Choose"); click("Choose")
        waitText("Write this reference")
        rule.waitUntil(20_000) { tick(); rule.onAllNodesWithContentDescription("Payment QR code").fetchSemanticsNodes().isNotEmpty() }
        val ref = rule.onAllNodes(hasText("YEO-", substring = true)).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text
        click("I paid - send the receipt screenshot"); answer(Intent().setData(receipt("12.00", ref)))
        waitText("the amount should be CNY 48.00", 60_000)
        click("I paid - send the receipt screenshot"); answer(Intent().setData(receipt("48.00", ref)))
        waitText("We are checking your payment", 60_000)
        rule.onNodeWithText("Thank you. Your payment is being checked.").assertExists()
    }

    @Test fun updateCheckTellsLatestOrOffersTheDownload() {
        signUp()
        click("Account")
        click("Check for updates"); waitText("You have the latest version.")
        Backend.server.latestVersion = "1.1"
        try { click("Check for updates"); waitText("Update available") } finally { Backend.server.latestVersion = "1.0" }
    }

    /** The second Home: its theme toggle and connect run through the app's own code. */
    @Test fun secondHomeTogglesThemeAndConnects() {
        signUp()
        rule.runOnUiThread { rule.activity.setContent { HomeScreen({}, {}, {}) } }
        waitText("Connect")
        click("☀")
        try {
            assertEquals("0", rule.activity.getSharedPreferences("altanix_cfg", 0).getString("night_mode", ""))
            click("Connect"); grantVpn()
            waitText("Disconnect", 40_000)
            assertTrue(VpnManager.connected)
        } finally { T.night = true }
    }

    /** Signed out, the second Home's main button opens its login dialog, which signs in. */
    @Test fun secondHomeLoginDialogSignsIn() {
        val email = signUp()
        logOut()
        rule.runOnUiThread { rule.activity.setContent { HomeScreen({}, {}, {}) } }
        waitText("Log in"); click("Log in")
        waitText("Password")
        type(0, email); type(1, "longpassword1")
        click("Log In")
        waitText("Connect"); gone("Password")
        assertTrue(VpnManager.loggedIn)
    }

    /** The Help dialog's form: a message under 3 characters leaves send disabled, a real one reaches support. */
    @Test fun helpFormSendsTheMessageToSupport() {
        signUp()
        click("Account"); click("Need help?")
        waitText("Describe your problem")
        type(0, "hi")
        rule.onNodeWithText("Send to support").assertIsNotEnabled()
        type(0, "My tunnel drops at night")
        click("Send to support")
        waitText("Sent. We will reply by email.")
        assertTrue(Backend.server.supportMessages.any { "tunnel drops" in it })
        click("Close"); gone("Describe your problem")
    }

    @Test fun pickedLocationIsTheOneConnectAsksForAndBestAvailableComesBack() {
        signUp()
        click("Locations"); waitText("Tokyo")
        click("Japan")
        waitText("Tap to connect"); waitText("Japan")
        connect()
        assertEquals(2L, Backend.server.lastServerId)
        tapRing(); waitText("Tap to connect")
        click("Locations"); click("⚡ Best available")
        click("Home"); waitText("Best available")
        assertEquals(null, VpnManager.pickId)
    }

    @Test fun referralsShowTheInviteCodeToCopyAndShare() {
        val code = Backend.server.users.getValue(signUp()).code
        click("Referrals"); waitText(code)
        click("Copy message"); waitText("Copied!")
        val cm = rule.activity.getSystemService(ClipboardManager::class.java)
        assertTrue(cm!!.primaryClip!!.getItemAt(0).text.contains(code))
        click("Share")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
    }

    /** The server's announcement shows once per id: OK hides it, also after the app starts again. */
    @Test fun announcementShowsOncePerId() {
        Backend.server.announcement = "Maintenance tonight at 2:00"
        try {
            signUp()
            waitText("Maintenance tonight"); click("OK")
            rule.activityRule.scenario.recreate()
            waitText("Tap to connect")
            assertTrue(rule.onAllNodesWithText("Maintenance", substring = true).fetchSemanticsNodes().isEmpty())
            Backend.server.announcementId = 2
            rule.activityRule.scenario.recreate()
            waitText("Maintenance tonight")
        } finally { Backend.server.announcement = ""; Backend.server.announcementId = 1; AppCfg.announcementText = "" }
    }
}
