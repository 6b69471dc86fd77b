/*
 * Copies a user-picked document into folder and returns a status text through message, holding
 * busy true for the whole run.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importTuneFile(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    folder: File,
    files: MutableState<List<File>>,
    message: MutableState<String>
) {
    busy.value = true
    message.value = try {
        withContext(Dispatchers.IO) {
            // A null cursor or a row-less result yields an empty name, which then fails the
            // extension check.
            val original = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null).use { cursor ->
                if (cursor?.moveToFirst() == true) cursor.getString(0) else ""
            }.orEmpty()
            // Keep only the last path segment and replace anything outside letters, digits, '.', '_', ' ' and '-'
            val clean = original.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^\\p{L}\\p{N}._ -]"), "_")
            // A name without '.' keeps the whole name as ext, so "tune" is rejected while
            // "My:Tune.BIN" becomes "My_Tune.BIN" with ext "bin".
            val ext = clean.substringAfterLast('.').lowercase()
            require(ext in listOf("bin", "xdf")) { "เลือกไฟล์ .bin หรือ .xdf เท่านั้น" }
            val data = context.contentResolver.openInputStream(uri)?.use { input ->
                ByteArrayOutputStream().use { output ->
                    val buf = ByteArray(8 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Checked before each write, so the copy stops once it would pass
                        // 10,485,760 bytes; exactly that size still passes.
                        require(output.size() + n <= 10 * 1024 * 1024) { "ไฟล์ใหญ่เกิน 10 MB" }
                        output.write(buf, 0, n)
                    }
                    output.toByteArray()
                }
            } ?: error("อ่านไฟล์ไม่ได้")
            require(data.isNotEmpty()) { "ไฟล์ว่าง" }
            // On a name clash, eight UUID characters are prefixed, as in "a1b2c3d4_tune.bin"; that
            // new name is not checked again.
            val safeName = if (File(folder, clean).exists()) UUID.randomUUID().toString().take(8) + "_" + clean else clean
            File(folder, safeName).writeBytes(data)
        }
        // Runs back on the caller's context after the IO block.
        refreshTuneFiles(folder, files)
        "นำเข้าเรียบร้อย เลือกไฟล์ด้านล่างเพื่อเปิด"
    } catch (e: Exception) {
        e.message ?: "นำเข้าไม่สำเร็จ"
    }
    // Also reached after a caught failure, because the catch returns a message instead of
    // rethrowing.
    busy.value = false
}
