package com.telrazo.smartgauge

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telrazo.smartgauge.ui.theme.AndroidbtappTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The main screen as MainActivity hands it its objects, composed behind the licence gate. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val viewModel = MainViewModel()
    private val service = BluetoothService()

    private fun show() = rule.setContent { AndroidbtappTheme { MainScreen(viewModel, service) } }

    private fun count(matcher: androidx.compose.ui.test.SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().size

    @Test
    fun headerSwitchesBetweenTheFourModes() {
        show()
        val cockpit = hasContentDescription("รอบเครื่อง", substring = true)
        rule.waitUntil(5_000) { count(cockpit) > 0 }
        rule.onNodeWithText("ค่าจริง").performClick()
        rule.onNodeWithText("ล้างค่าสูงสุด").assertExists()
        assert(count(cockpit) == 0)
        rule.onNodeWithText("รุ่นรถ").performClick()
        assert(count(hasText("ล้างค่าสูงสุด")) == 0)
        rule.onNodeWithText("หน้าปัด").performClick()
        rule.waitUntil(5_000) { count(cockpit) > 0 }
    }
}
