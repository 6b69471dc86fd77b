/*
 * Renders a bottom-sheet body where the user picks one BIN and one XDF from a catalog model, then
 * opens that pair for tuning or picks a saved BIN from device storage. All selection, busy and
 * error state lives in MutableState objects owned by the caller, so each click writes to them and
 * Compose recomposes the sheet from the new values. The open button launches openVehiclePair on
 * the given coroutine scope with the chosen pair, after first setting opening to true and clearing
 * errorMessage.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every selection, busy flag and error is read from and written to the
 * MutableState handles passed in, so the caller keeps them across recompositions and can reset
 * them when the sheet closes.
 */
internal class VehiclePairSheetContent(
    private val model: CatalogModel,
    private val selectedBin: MutableState<CatalogFile?>,
    private val selectedXdf: MutableState<CatalogFile?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: MainViewModel,
    private val onOpenTune: () -> Unit,
    private val tunedPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val opening: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val currentBin: State<BinManager?>
) {
    companion object {
        /** A file of the model was confirmed: the model is selected and its sheet shown, naming the file. */
        fun onPairConfirmed(file: CatalogFile, model: CatalogModel, selected: MutableState<CatalogModel?>, showSheet: MutableState<Boolean>, message: MutableState<String>) {
            selected.value = model
            showSheet.value = true
            message.value = file.name
        }
    }

    /**
     * Declared as an operator extension on ColumnScope, so a caller already inside a Column
     * invokes the instance like a composable function, for example content() within a
     * with(content) block.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The column scrolls vertically because the list of file choices grows with model.bins and
        // model.xdfs.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp).padding(bottom = 26.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                VehicleCatalogImage(m = model, modifier = Modifier.size(90.dp).clip(RoundedCornerShape(18.dp)))
                Column(modifier = Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(model.family, fontWeight = FontWeight.Bold, fontSize = 23.sp)
                    Text(model.ecuCode, color = CatalogAccent, fontSize = 12.sp)
                    // Only a leading make prefix is stripped; names without it show unchanged.
                    Text(model.name.removePrefix("Honda "), color = CatalogMuted, fontSize = 12.sp)
                }
            }
            Text("ภาพประกอบจากคลังรถในโปรแกรม", color = CatalogMuted, fontSize = 10.sp)
            Text("เลือกคู่ไฟล์", fontWeight = FontWeight.Bold, fontSize = 18.sp)

            // An empty list only adds a warning here; the forEach below then renders no choices,
            // so canOpen stays false unless a selection was carried in from outside.
            if (model.bins.isEmpty()) {
                Text("รุ่นนี้มีเฉพาะ XDF ยังไม่มี BIN ในคลัง", color = Color(0xFFFFC179), fontSize = 13.sp)
            }
            if (model.xdfs.isEmpty()) {
                Text("รุ่นนี้มีเฉพาะ BIN ยังไม่มี XDF ในคลัง", color = Color(0xFFFFC179), fontSize = 13.sp)
            }
            // Covers a model that has both file kinds but whose XDF still needs its axis points
            // corrected before it can be opened.
            if (model.complete && !model.usable) {
                Text("XDF ของรุ่นนี้ต้องแก้จำนวนจุดแกนก่อนเปิดจูน", color = Color(0xFFFFC179), fontSize = 13.sp)
            }

            // Picking a BIN also replaces the XDF selection with whatever preferredXdf returns for
            // it, which overwrites any XDF the user chose earlier, and clears the last error.
            model.bins.forEach { file ->
                CatalogFileChoice(
                    file = file,
                    selected = selectedBin.value == file,
                    enabled = !opening.value,
                    onSelect = {
                        selectedBin.value = file
                        selectedXdf.value = preferredXdf(model, file)
                        errorMessage.value = null
                    }
                )
            }
            // An XDF with a non-blank compatibilityNote is shown but disabled, so it can only
            // become selected through preferredXdf or the caller.
            model.xdfs.forEach { file ->
                CatalogFileChoice(
                    file = file,
                    selected = selectedXdf.value == file,
                    enabled = !opening.value && file.compatibilityNote.isBlank(),
                    onSelect = {
                        selectedXdf.value = file
                        errorMessage.value = null
                    }
                )
            }

            // Shown only while a BIN is already loaded, because opening a pair replaces it.
            currentBin.value?.let {
                Text(
                    text = "เปิดคู่นี้จะแทนไฟล์ที่กำลังจูน บันทึกค่าปัจจุบันก่อนเปลี่ยน",
                    color = Color(0xFFFFC179),
                    fontSize = 12.sp
                )
            }

            Text(
                text = "เลือกจากรหัส ECU บนกล่องรถ ไฟล์ในคลังไม่ได้ยืนยันว่าตรงกล่องที่เชื่อมต่อ",
                color = CatalogMuted,
                fontSize = 12.sp
            )
            // A null errorMessage shows nothing; the clicks above set it to null so an old error
            // disappears as soon as the selection changes.
            errorMessage.value?.let { Text(it, color = Color(0xFFFF8191), fontSize = 12.sp) }

            // Opening needs a BIN and an XDF without a compatibility note, and no open in progress.
            val canOpen = selectedBin.value != null && selectedXdf.value?.compatibilityNote?.isBlank() == true && !opening.value
            // onClick checks the same conditions as canOpen again, because the state can change
            // between the composition that enabled the button and the click. It sets opening to
            // true before launching, which disables every choice and both buttons until opening is
            // set back to false.
            Button(
                onClick = {
                    val bin = selectedBin.value ?: return@Button
                    val xdf = selectedXdf.value ?: return@Button
                    if (xdf.compatibilityNote.isNotBlank()) return@Button
                    opening.value = true
                    errorMessage.value = null
                    scope.launch {
                        // Receives opening and errorMessage so the launched work can report
                        // failure and clear the busy flag.
                        openVehiclePair(viewModel, context, xdf, bin, onOpenTune, opening, errorMessage)
                    }
                },
                enabled = canOpen,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CatalogAccent, contentColor = CatalogBg)
            ) {
                VehiclePairButtonContent(opening)
            }

            OutlinedButton(
                onClick = { tunedPicker.launch(arrayOf("*/*")) },
                enabled = selectedXdf.value?.compatibilityNote?.isBlank() == true && !opening.value,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(18.dp)
            ) {
                Text("เลือก BIN ที่บันทึกไว้ในเครื่อง")
            }

            Text(
                text = "เลือก BIN ที่บันทึกไว้ในเครื่อง (เช่น Download/SmartGaugeBins) • แอพใช้ XDF ที่เลือกด้านบนเปิดให้",
                color = CatalogMuted,
                fontSize = 11.sp
            )
        }
    }
}
