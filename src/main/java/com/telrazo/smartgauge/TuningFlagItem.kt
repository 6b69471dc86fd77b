/*
 * Renders one lazy-list row for a tuning flag, with the flag's title on the left and a switch on
 * the right. The switch's checked state comes from the current BinManager's reading of the flag
 * and is kept across recompositions. Toggles go to tuningFlagSwitchHandler, which gets that same
 * state holder. Only 8-bit flags get an enabled switch.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Lazy list item showing one tuning flag with a switch to toggle it. */
class TuningFlagItem(
    private val items: List<XdfFlag>,
    private val binManagerState: State<BinManager?>,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val flag = items[index]
        val binManager = binManagerState.value
        // Keyed on both binManager and flag, so loading another bin or reusing this slot for
        // another flag rereads the value instead of showing a stale one.
        val enabledState = remember(binManager, flag) {
            mutableStateOf(binManagerState.value!!.readFlag(flag))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Flags whose element size is not 8 bits get a second line appended to the title,
            // matching the disabled switch below.
            Text(
                text = flag.title + if (flag.elementSizeBits != 8) {
                    "\nสวิตช์ ${flag.elementSizeBits} บิตยังไม่รองรับ"
                } else {
                    ""
                },
                color = Color.White,
                modifier = Modifier.weight(1f)
            )
            Switch(
                checked = enabledState.value,
                onCheckedChange = remember(viewModel, flag, enabledState, binManagerState) {
                    tuningFlagSwitchHandler(
                        viewModel,
                        flag,
                        binManagerState,
                        enabledState
                    )
                },
                enabled = flag.elementSizeBits == 8
            )
        }
    }
}
