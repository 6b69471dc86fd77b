package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's screen state. Its underscored flows are written by top-level functions in other files. */
class MainViewModel : ViewModel() {
    internal val _toastEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    /** The connected ECU's id, 10 hex digits, or empty. */
    internal val _ecuId = MutableStateFlow("")
    val ecuId: StateFlow<String> = _ecuId.asStateFlow()

    // The open BIN and XDF, the table being edited and the BIN's display label and model code.
    internal val _xdfFile = MutableStateFlow<XdfFile?>(null)
    val xdfFile: StateFlow<XdfFile?> = _xdfFile.asStateFlow()
    internal val _binManager = MutableStateFlow<BinManager?>(null)
    val binManager: StateFlow<BinManager?> = _binManager.asStateFlow()
    internal val _selectedTable = MutableStateFlow<XdfTable?>(null)
    val selectedTable: StateFlow<XdfTable?> = _selectedTable.asStateFlow()
    internal val _activeFileLabel = MutableStateFlow("")
    val activeFileLabel: StateFlow<String> = _activeFileLabel.asStateFlow()
    internal val _modelCode = MutableStateFlow("")
    /** The BIN's bytes as opened, before any edit. */
    var binBaseline: ByteArray? = null

    /** The latest live RPM / TPS / AFR sample from the connection, for live AFR and zone tuning. */
    internal val _afrReading = MutableStateFlow<AfrReading?>(null)
    val afrReading: StateFlow<AfrReading?> = _afrReading.asStateFlow()

    fun loadBin(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val before = _binManager.value
            loadBinContents(context, uri, this@MainViewModel)
            val bin = _binManager.value
            if (bin != null && bin !== before) _toastEvent.emit("BIN: ${_activeFileLabel.value} · ${bin.binData.size} bytes")
        }
    }

    fun loadXdf(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) { loadXdfContents(context, uri, this@MainViewModel) }
    }

    fun selectTable(table: XdfTable?) {
        _selectedTable.value = table
    }

    /** Writes one cell; throws IllegalArgumentException when the BIN cannot hold the value. */
    fun setTableCell(table: XdfTable, row: Int, col: Int, value: Double) {
        _binManager.value?.writeTableValue(table, row, col, value)
    }

    fun setFlag(flag: XdfFlag, enabled: Boolean) {
        _binManager.value?.writeFlag(flag, enabled)
    }

    /** Saves the edited BIN into the tune library (filesDir/tune_library) and toasts its name. */
    fun saveModifiedBin(context: Context) {
        val data = _binManager.value?.binData?.copyOf() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val message = runCatching {
                val base = _activeFileLabel.value.substringBeforeLast('.').ifBlank { "tune" }
                val file = File(File(context.filesDir, "tune_library").apply { mkdirs() }, "${base}_${System.currentTimeMillis()}.bin")
                file.writeBytes(data)
                "บันทึกแล้ว: ${file.name}"
            }.getOrElse { "บันทึกไม่สำเร็จ: ${it.message}" }
            _toastEvent.emit(message)
        }
    }
}
