/*
 * Drives MainActivity's licence gate through Compose UI tests in a landscape tablet configuration,
 * against LicenseServerStandIn, which the companion starts once before any test runs. Tests never
 * sleep: they wait for labels to appear, through awaitText, which polls how many semantics nodes
 * contain a given text. The four cases are the splash giving way to the login form, an activation
 * the server refuses, the order-number length check reached through licenseManager.claimOrder, and
 * copying the hardware id to the clipboard.
 */
package com.telrazo.smartgauge

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.LicenseServerStandIn

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LicenseGateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() {
            // @BeforeClass with @JvmStatic runs this once for the whole class, before the rule
            // launches MainActivity, so the server is up before the first request.
            LicenseServerStandIn.start()
        }
    }

    /**
     * waitUntil fails the test if no node contains the text within 10 seconds; a label that is
     * only part of a longer text also counts, because matching is by substring.
     */
    private fun awaitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithTextCount(text) > 0
    }

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches, while a single-node
     * assertion would throw. A count therefore works as a polling condition inside waitUntil.
     */
    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    fun splashGivesWayToLoginScreen() {
        // With autoAdvance off the test clock stands still, so the splash text can be checked
        // before any timed step replaces it; switching it back on lets the gate move on to the
        // login form.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("กำลังเริ่มระบบ…").assertExists()
        rule.mainClock.autoAdvance = true
        awaitText("เข้าสู่ระบบ")
        rule.onNodeWithText("กรุณาใส่ลายเซ็นใช้งาน").assertExists()
    }

    @Test
    fun activateIsRefusedByTheServer() {
        awaitText("ลายเซ็นใช้งาน")
        rule.onNodeWithText("ลายเซ็นใช้งาน").performTextInput("abcd-1234")
        // Adding hasClickAction picks the clickable node from any nodes that share the same text.
        rule.onNode(hasText("เข้าสู่ระบบ") and hasClickAction()).performClick()
        // The refusal is recognised by LicenseServerStandIn.MESSAGE appearing, within 15 seconds.
        // The key field still being there afterwards shows the gate stayed closed.
        rule.waitUntil(15_000) { rule.onAllNodesWithTextCount(LicenseServerStandIn.MESSAGE) > 0 }
        rule.onNodeWithText("ลายเซ็นใช้งาน").assertExists()
    }

    @Test
    fun shortOrderNumberShowsTheCodesOwnError() {
        awaitText("เลขคำสั่งซื้อ")
        rule.onNode(hasText("เลขคำสั่งซื้อ") and hasClickAction()).performClick()
        rule.onNodeWithText("เลขคำสั่งซื้อ (8–30 หลัก)").performTextInput("12345")
        // Five digits leave the claim button disabled, so the UI cannot submit them. The test
        // calls claimOrder directly to reach the code's own length check and the error text it
        // shows.
        rule.onNode(hasText("รับลายเซ็นจากคำสั่งซื้อ") and hasClickAction()).assertIsNotEnabled()
        rule.activity.licenseManager.claimOrder("12345")
        awaitText("เลขคำสั่งซื้อต้องเป็นตัวเลข 8–30 หลัก")
    }

    @Test
    fun copyHwidPutsItOnTheClipboard() {
        awaitText("รหัสประจำเครื่อง")
        rule.onNodeWithContentDescription("คัดลอกรหัสเครื่อง").performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard's first item must equal licenseManager.hwid exactly; primaryClip!! fails
        // the test if nothing was copied.
        assertEquals(rule.activity.licenseManager.hwid, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
