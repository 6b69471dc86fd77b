/*
 * Renders the login form shown while the license is locked: it shows the device's hardware id with
 * a copy button, lets the user pick key entry or order-number entry, and sends the input to
 * LicenseManager. All editable state lives in MutableState objects passed in from outside, so
 * reading them in invoke makes the form recompose when they change. The companion helpers route
 * the keyboard Done action and button clicks to manager.activate, manager.verify or
 * manager.claimOrder. An order number is accepted only at 8 to 30 digits, and a key only when it
 * is not blank.
 */
package com.telrazo.smartgauge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Body of the login screen shown while the license is locked. */
private class LicenseLoginColumnContent(
    private val manager: LicenseManager,
    private val cyan: Color,
    private val keyState: MutableState<String>,
    private val locked: LicenseUiState.Locked,
    private val context: Context,
    private val useOrderNumber: MutableState<Boolean>,
    private val orderNumber: MutableState<String>,
) {
    /**
     * Lets the instance be called like a composable function. Each read of a `.value` below
     * subscribes this scope to that state.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 34.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Lock,
                    contentDescription = null,
                    tint = cyan,
                    modifier = Modifier.size(34.dp),
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = "เข้าสู่ระบบ",
                        color = Color.White,
                        fontSize = 27.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "ใช้ลายเซ็น หรือเลขคำสั่งซื้อเดิม",
                        color = Color(4287737025L),
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = "รหัสประจำเครื่อง",
                color = Color(4288460748L),
                fontSize = 12.sp,
            )
            // The background and border share one 12dp shape. Only the start padding is applied
            // after them, so the copy IconButton sits flush against the right edge.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .background(Color(4278391069L), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(4280572024L), RoundedCornerShape(12.dp))
                    .padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the hwid text all the width the icon button leaves over. Long
                // ids therefore never push the copy button out of the row.
                Text(
                    text = locked.hwid,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                // Replaces the system clipboard's primary clip with the plain hwid text under the
                // label "SmartGauge HWID".
                IconButton(onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("SmartGauge HWID", locked.hwid))
                }) {
                    CopyHwidIcon(cyan = cyan)
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two chips share the single useOrderNumber flag, so exactly one is always
                // shown selected. Tapping a chip that is already selected sets the same value
                // again and does nothing visible.
                FilterChip(
                    selected = !useOrderNumber.value,
                    onClick = { useOrderNumber.value = false },
                    label = { keyChipLabel() },
                    leadingIcon = { keyChipIcon() },
                )
                FilterChip(
                    selected = useOrderNumber.value,
                    onClick = { useOrderNumber.value = true },
                    label = { orderChipLabel() },
                )
            }

            Spacer(Modifier.height(8.dp))
            // Only the field for the current mode is composed. Both texts live in separate states,
            // so switching modes hides the other input but does not clear it.
            if (useOrderNumber.value) {
                OutlinedTextField(
                    value = orderNumber.value,
                    onValueChange = { digits ->
                        orderNumber.value = digits.filter { it.isDigit() }.take(30)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { orderFieldLabel() },
                    leadingIcon = { orderFieldIcon() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        claimOrderOnDone(manager, orderNumber)
                    }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = cyan,
                        focusedBorderColor = cyan,
                        focusedLabelColor = cyan,
                    ),
                )
            } else {
                OutlinedTextField(
                    value = keyState.value,
                    onValueChange = { keyState.value = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { keyFieldLabel() },
                    leadingIcon = { keyFieldIcon() },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        activateOnDone(manager, keyState)
                    }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = cyan,
                        focusedBorderColor = cyan,
                        focusedLabelColor = cyan,
                    ),
                )
            }

            Spacer(Modifier.height(12.dp))
            // The message text comes from the Locked state. Its colour is the first value when the
            // message contains the specific Thai word tested here, and the second value otherwise.
            Text(
                text = locked.message,
                color = Color(if (locked.message.contains("กรุณา")) 4286111228L else 4294952557L),
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The verify button exists only in key mode. When it is absent, the login button's
                // weight alone fills the whole row.
                if (!useOrderNumber.value) {
                    OutlinedButton(
                        onClick = { verifyKey(manager, keyState) },
                        Modifier.weight(1f).height(52.dp),
                        border = BorderStroke(1.dp, Color(4282610837L)),
                    ) { outlinedButtonLabel() }
                }

                // Uses the same rules as the Done handlers. A 7-digit order number leaves login
                // disabled and 8 enables it; a key made only of spaces counts as blank.
                val loginEnabled = if (useOrderNumber.value) {
                    orderNumber.value.length in 8..30
                } else {
                    keyState.value.isNotBlank()
                }

                // With the verify button shown, the row is split 1 to 1.35, so login gets about
                // 57% of the width left after the 12dp gap.
                Button(
                    onClick = {
                        submitLogin(manager, keyState, useOrderNumber, orderNumber)
                    },
                    Modifier.weight(1.35f).height(56.dp),
                    enabled = loginEnabled,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(4278689512L),
                        disabledContainerColor = Color(4279711306L),
                        disabledContentColor = Color(4285630874L),
                    ),
                ) { ConfirmButtonLabel(useOrderNumber) }
            }
        }
    }

    /**
     * These stateless helpers take the manager and state objects as arguments, so they keep no
     * references between calls.
     */
    companion object {
        /**
         * Checks the current length again at call time rather than trusting the value seen during
         * composition.
         */
        private fun claimOrderOnDone(
            manager: LicenseManager,
            orderNumber: MutableState<String>,
        ) {
            if (orderNumber.value.length in 8..30) {
                manager.claimOrder(orderNumber.value)
            }
        }

        /**
         * Sends the key as stored, already uppercased, without trimming it.
         */
        private fun activateOnDone(manager: LicenseManager, keyState: MutableState<String>) {
            if (keyState.value.isNotBlank()) manager.activate(keyState.value)
        }

        /**
         * Passes the key value through with no blank check. The verify OutlinedButton has no
         * enabled flag, so this call can receive an empty string.
         */
        private fun verifyKey(manager: LicenseManager, keyState: MutableState<String>) {
            manager.verify(keyState.value)
        }

        /**
         * Reads useOrderNumber at click time to choose between claimOrder and activate. It does no
         * length or blank check itself and relies on the Button being disabled while loginEnabled
         * is false.
         */
        private fun submitLogin(
            manager: LicenseManager,
            keyState: MutableState<String>,
            useOrderNumber: MutableState<Boolean>,
            orderNumber: MutableState<String>,
        ) {
            if (useOrderNumber.value) {
                manager.claimOrder(orderNumber.value)
            } else {
                manager.activate(keyState.value)
            }
        }
    }
}

/** The login card: hands the hoisted values and their setters to the form as states. */
@Composable
fun LicenseGateRightCard(
    manager: LicenseManager,
    cyan: Color,
    key: String,
    setKey: (String) -> Unit,
    locked: LicenseUiState.Locked,
    context: Context,
    useOrderNumber: Boolean,
    setUseOrderNumber: (Boolean) -> Unit,
    orderNumber: String,
    setOrderNumber: (String) -> Unit,
) {
    LicenseLoginColumnContent(
        manager, cyan, HoistedState(key, setKey), locked, context,
        HoistedState(useOrderNumber, setUseOrderNumber), HoistedState(orderNumber, setOrderNumber),
    )()
}

/** A state whose value lives with the caller: reads give the value handed in, writes go to the setter. */
@Stable
private class HoistedState<T>(private val current: T, private val set: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(value) = set(value)
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = set
}

@Composable
private fun CopyHwidIcon(cyan: Color) {
    Icon(Icons.Default.ContentCopy, contentDescription = "คัดลอกรหัสเครื่อง", tint = cyan)
}

@Composable
private fun keyChipLabel() = Text("ลายเซ็น")

@Composable
private fun keyChipIcon() = Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(18.dp))

@Composable
private fun orderChipLabel() = Text("เลขคำสั่งซื้อ")

@Composable
private fun keyFieldLabel() = Text("ลายเซ็นใช้งาน")

@Composable
private fun keyFieldIcon() = Icon(Icons.Default.Key, contentDescription = null)

@Composable
private fun orderFieldLabel() = Text("เลขคำสั่งซื้อ (8–30 หลัก)")

@Composable
private fun orderFieldIcon() = Icon(Icons.Default.Receipt, contentDescription = null)

@Composable
private fun outlinedButtonLabel() = Text("ตรวจสอบลายเซ็น", color = Color.White)

@Composable
private fun ConfirmButtonLabel(useOrderNumber: MutableState<Boolean>) {
    Text(if (useOrderNumber.value) "รับลายเซ็นจากคำสั่งซื้อ" else "เข้าสู่ระบบ", fontWeight = FontWeight.Bold)
}
