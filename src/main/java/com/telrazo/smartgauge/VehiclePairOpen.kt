/*
 * Copies the chosen bin and XDF catalog files to local files on the IO dispatcher, then asks the
 * view model to load them as a pair. Results go back through two Compose states. On success the
 * callback runs, and on failure a message goes into error. The opening flag is cleared on every
 * path.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openVehiclePair(
    viewModel: MainViewModel,
    context: Context,
    selectedXdf: CatalogFile,
    selectedBin: CatalogFile,
    onOpenTune: () -> Unit,
    opening: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        val (binFile, xdfFile) = withContext(Dispatchers.IO) {
            // The bin is copied first and the XDF second, one after the other.
            copyCatalogFile(context, selectedBin) to copyCatalogFile(context, selectedXdf)
        }
        val ok = viewModel.loadCatalogPair(
            context,
            Uri.fromFile(binFile),
            Uri.fromFile(xdfFile),
            selectedXdf.baseAddress,
            selectedBin.name,
        )
        if (ok) {
            opening.value = false
            onOpenTune()
        } else {
            error.value =
                "เปิดคู่นี้ไม่สำเร็จ ไฟล์ที่จูนอยู่ยังคงเดิม กรุณาตรวจ XDF ที่เลือก"
        }
    } catch (e: CancellationException) {
        // Rethrown so that the generic Exception catch below does not swallow coroutine
        // cancellation.
        throw e
    } catch (e: Exception) {
        // Used when the exception carries no message.
        error.value = e.message ?: "อ่านไฟล์ไม่สำเร็จ"
    } finally {
        opening.value = false
    }
}
