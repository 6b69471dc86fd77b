package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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

    // The last premium quick tune applied to the open BIN, kept for its undo.
    private var premiumPlan: PremiumPlan? = null
    private val _premiumUndoAvailable = MutableStateFlow(false)
    val premiumUndoAvailable: StateFlow<Boolean> = _premiumUndoAvailable.asStateFlow()

    /** What the catalog match found for the connected ECU's id; blank when nothing was looked up. */
    internal val _autoCatalogStatus = MutableStateFlow("")
    val autoCatalogStatus: StateFlow<String> = _autoCatalogStatus.asStateFlow()

    // Loading runs on the main thread, so the outcome's toast goes out from there.
    fun loadBin(context: Context, uri: Uri) {
        viewModelScope.launch {
            val before = _binManager.value
            loadBinContents(context, uri, this@MainViewModel)
            val bin = _binManager.value
            if (bin != null && bin !== before) _toastEvent.emit("BIN: ${_activeFileLabel.value} · ${bin.binData.size} bytes")
        }
    }

    fun loadXdf(context: Context, uri: Uri) {
        viewModelScope.launch { loadXdfContents(context, uri, this@MainViewModel) }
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

    /** Applies a premium plan to the open BIN (not to the ECU) and keeps it for undo; throws when the BIN no longer matches. */
    fun createPremiumBin(plan: PremiumPlan) {
        val bin = _binManager.value ?: throw PremiumTuneException("ยังไม่ได้เปิด BIN")
        if (!applyByteChanges(bin.binData, plan.changes)) throw PremiumTuneException("ไฟล์ BIN เปลี่ยนไปแล้ว กรุณาคำนวณใหม่")
        premiumPlan = plan
        _premiumUndoAvailable.value = true
        _binManager.value = BinManager(bin.binData)
    }

    /** Reverses the last premium plan; false when there is none or the bytes changed since. */
    fun undoPremiumTune(): Boolean {
        val bin = _binManager.value ?: return false
        val plan = premiumPlan ?: return false
        if (!applyByteChanges(bin.binData, plan.changes, reverse = true)) return false
        premiumPlan = null
        _premiumUndoAvailable.value = false
        _binManager.value = BinManager(bin.binData)
        return true
    }

    /** Opens a catalog BIN and XDF pair; false, with a toast and nothing changed, when either fails. */
    suspend fun loadCatalogPair(context: Context, binUri: Uri, xdfUri: Uri, baseAddress: Int, label: String): Boolean {
        val prepared = try {
            withContext(Dispatchers.IO) { prepareCatalogPair(context, binUri, xdfUri, baseAddress) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _toastEvent.emit(e.message ?: "เปิดคู่ไฟล์ไม่สำเร็จ")
            return false
        }
        return commitCatalogPair(null, this, prepared, label)
    }

    /**
     * Opens a BIN of the catalog's working folder ([receivedName], else [binName]) against the catalog XDF
     * asset; [stockBaseline] keeps [binName] as the baseline, and without [replaceTune] an open BIN stays.
     */
    suspend fun openBinFile(context: Context, binName: String, xdfName: String, stockBaseline: Boolean, replaceTune: Boolean, receivedName: String?, requestedXdfAssetName: String?, baseAddress: Int = 0): Boolean {
        if (!replaceTune && _binManager.value != null) return false
        val dir = File(context.filesDir, "catalog_working")
        val xdf = File(dir, xdfName)
        if (requestedXdfAssetName != null) withContext(Dispatchers.IO) { xdf.writeBytes(context.assets.open(requestedXdfAssetName).use { it.readBytes() }) }
        val bin = File(dir, receivedName ?: binName)
        if (!loadCatalogPair(context, Uri.fromFile(bin), Uri.fromFile(xdf), baseAddress, bin.name)) return false
        if (stockBaseline) binBaseline = File(dir, binName).readBytes()
        return true
    }

    /** Saves the edited BIN into the tune library (filesDir/tune_library) and toasts its name. */
    fun saveModifiedBin(context: Context) {
        val data = _binManager.value?.binData?.copyOf() ?: return
        viewModelScope.launch {
            val message = runCatching {
                val base = _activeFileLabel.value.substringBeforeLast('.').ifBlank { "tune" }
                val file = File(File(context.filesDir, "tune_library").apply { mkdirs() }, "${base}_${System.currentTimeMillis()}.bin")
                withContext(Dispatchers.IO) { file.writeBytes(data) }
                "บันทึกแล้ว: ${file.name}"
            }.getOrElse { "บันทึกไม่สำเร็จ: ${it.message}" }
            _toastEvent.emit(message)
        }
    }
}
