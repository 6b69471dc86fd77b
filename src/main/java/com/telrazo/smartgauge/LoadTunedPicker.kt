/*
 * Checks a picked tuned file's byte size against the selected or first catalog BIN, then loads it
 * with the chosen XDF through the view model, reporting through shared Compose states. File
 * reading and XDF preparation run on the IO dispatcher.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens a tuned BIN together with the selected XDF after checking its size against the model's BIN. */
internal suspend fun loadTunedPicker(
    model: CatalogModel,
    viewModel: MainViewModel,
    context: Context,
    uri: Uri,
    selectedXdf: CatalogFile,
    onOpenTune: () -> Unit,
    bin: MutableState<CatalogFile?>,
    error: MutableState<String?>,
    opening: MutableState<Boolean>,
) {
    try {
        val (tunedSize, displayName) = withContext(Dispatchers.IO) { readTunedPair(uri, context) }
        // The selected BIN wins, else the model's first; with neither, the size check is skipped.
        val expectedSize = bin.value?.size ?: model.bins.firstOrNull()?.size
        // For example, 1048576 tuned bytes against 524288 expected reports 1024 KB versus 512 KB
        // and loads nothing.
        if (expectedSize != null && tunedSize.toLong() != expectedSize) {
            error.value =
                "ขนาดไฟล์ $displayName (${tunedSize / 1024} KB) ไม่ตรงกับ BIN ของรุ่นนี้ (${expectedSize / 1024} KB) • เลือกรุ่นให้ตรงกับไฟล์ที่จูน"
            return
        }
        val xdfIo = withContext(Dispatchers.IO) { copyCatalogXdf(context, selectedXdf) }
        val xdfUri = Uri.fromFile(xdfIo)
        val loaded = viewModel.loadCatalogPair(
            context,
            uri,
            xdfUri,
            selectedXdf.baseAddress,
            displayName,
        )
        if (loaded) {
            opening.value = false
            onOpenTune()
        } else {
            error.value = "เปิดไฟล์ที่จูนแล้วไม่สำเร็จ ไฟล์ที่จูนอยู่ยังคงเดิม"
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an error message.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "อ่านไฟล์ไม่สำเร็จ"
    } finally {
        opening.value = false
    }
}
