/*
 * Builds the premium quick-tune dialog body as a scrolling column of cards above a fixed bottom
 * action bar. Two results decide what appears. A failed table detection adds an error card and the
 * manual picker card, and a successful setup adds the profile, selection, fuel, limiter and note
 * cards. Every state holder comes from the caller and is shared with the child cards, so their
 * edits recompose this content. The apply button turns the current selection and limiter inputs
 * into a plan, or into an error message, through planState and errorState.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.Connect

/**
 * Takes every input and state holder as a constructor value so that invoke can run as a plain
 * composable call; it keeps no state of its own.
 */
internal class PremiumQuickTuneDialogContent(
    private val auto: Result<DetectedTableSet>,
    private val setup: Result<Pair<PremiumSelection, List<LimiterGroup>>>?,
    private val slots: List<PremiumSlot>,
    private val picks: SnapshotStateList<XdfTable?>,
    private val candidates: List<XdfTable>,
    private val profile: PremiumProfile,
    private val profileKeyState: MutableState<String>,
    private val fuelState: MutableState<String>,
    private val showAllState: MutableState<Boolean>,
    private val onOpenTable: (XdfTable) -> Unit,
    private val limiterInput: SnapshotStateMap<String, String>,
    private val onClose: () -> Unit,
    private val data: ByteArray,
    private val xdf: XdfFile,
    private val errorState: MutableState<String?>,
    private val planState: MutableState<PremiumPlan?>,
) {
    @Composable
    operator fun invoke() {
        Column {
            // weight(1f) gives the scrolling area all the height the button row does not use, so
            // the row at the bottom stays visible however long the cards get.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("PREMIUM QUICK TUNE", color = Connect.violet, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text("เลือกง่าย 1 ครั้ง • แอพจัดการให้", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("เลือกอาการที่ต้องการและน้ำมัน แอพจะเลือกตารางที่ถูกต้องและให้ยืนยันก่อนแก้ทุกครั้ง", color = Connect.muted, fontSize = 13.sp)

                // When automatic detection fails, show the error together with the manual table picker.
                val detectError = auto.exceptionOrNull()
                // Only a detection failure adds cards here; on success the content moves straight
                // on to the setup result.
                if (detectError != null) {
                    PremiumCard(Connect.amber) { FailureMessageContent(detectError) }
                    PremiumCard(Color(0xFF38506F)) { SetupContent(slots, setup, picks, candidates) }
                }

                // return@Column leaves only this inner scrolling column, so a null or failed setup
                // skips the remaining cards while the bottom button row is still drawn.
                val(selection, limiters) = setup?.getOrNull() ?: return@Column
                PremiumCard(Color(0xFF38506F)) { QuickTuneSummaryCard(profile, profileKeyState, fuelState, showAllState) }
                // The extra card is shown only while showAllState is true; the same state is
                // passed to the profile card above.
                if (showAllState.value) { PremiumCard(Connect.stroke) { QuickTuneProfileGrid(profileKeyState) } }
                PremiumCard(Connect.stroke) { PremiumQuickTuneTargetsContent(selection, onOpenTable)(this) }
                PremiumCard(Connect.stroke) { PremiumQuickTuneFuelContent(fuelState)(this) }
                PremiumCard(Connect.stroke) { with(PremiumQuickTuneLimiterContent(selection, limiters, limiterInput)) { Content() } }
                PremiumCard(Color(0xFFB77912)) { PremiumNoteContent() }
            }

            Row(
                Modifier.fillMaxWidth().background(Connect.panel).padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onClose) { CloseButtonLabel() }
                Spacer(Modifier.weight(1f))
                Button(
                    modifier = Modifier.height(48.dp),
                    enabled = setup?.isSuccess == true,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF315A88)),
                    onClick = { setup?.getOrNull()?.let { (selection, _) -> runCatching { planPremium(data, xdf, selection, profile, limiterInput.toMap()) }.onSuccess { generated -> if (generated.changes.isEmpty()) errorState.value = "ยังไม่มีค่าที่เปลี่ยนแปลง กรุณาเลือกโปรไฟล์อื่น หรือเลือกช่วงที่มีข้อมูลในตาราง" else planState.value = generated }.onFailure { errorState.value = it.message ?: "คำนวณไม่ได้" } } },
                ) { ApplyButtonLabel() }
            }
        }
    }
}

/** The closing note: the tune changes only the working file, never the ECU. */
@Composable
private fun ColumnScope.PremiumNoteContent() {
    Text("แก้เฉพาะไฟล์งาน ยังไม่เขียนลง ECU", color = Color(0xFFFFE28A), fontWeight = FontWeight.Bold)
    Text("ตรวจจุดที่เปลี่ยนและ AFR จากค่าจริงก่อนเขียน • คืนค่าได้จากการ์ด Premium", color = Connect.muted, fontSize = 12.sp)
}

@Composable
private fun CloseButtonLabel() = Text("ปิด")

@Composable
private fun ApplyButtonLabel() = Text("คำนวณแล้วยืนยัน", fontWeight = FontWeight.Bold)
