/*
 * Loads a bundled JSON catalog of ECU models and their BIN and XDF files, then shows it as a
 * searchable list that can be filtered by family. It also opens a bottom sheet where the user
 * picks one BIN and XDF pair. VehicleCatalog parses the catalog on the IO dispatcher with
 * readVehicleCatalog and filters it in memory. Tapping a card sets the selected model, which shows
 * VehiclePairSheet. That sheet either calls onTune straight away, or copies the chosen BIN out of
 * assets with a size and SHA-256 check. It then receives a second file through the document
 * picker, verifies it against that BIN with ChecksumService, and passes the file names to the view
 * model. preferredXdf picks the default XDF whenever the BIN changes.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DirectionsBike
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Shared palette used by every composable below; the sheet and cards reuse these so the screen
 * stays visually consistent.
 */
internal val CatalogBg = Color(0xFF0B0D12)
private val CatalogSurface = Color(0xFF181D27)
internal val CatalogAccent = Color(0xFF65D8FF)
internal val CatalogMuted = Color(0xFF919DAF)

/**
 * Any missing required key (id, name, family, ecuCode, files, or a file's name, kind, size,
 * sha256, asset) makes getString or getJSONArray throw, which aborts the whole parse. The final
 * sort puts models whose usable is true first, because false sorts before true on !usable, then
 * orders by family and then by id.
 */
fun readVehicleCatalog(context: Context): List<CatalogModel> {
    // The reader is closed by use before parsing, so the asset stream is released even when the
    // JSON is malformed.
    val array = JSONObject(context.assets.open("vehicle_catalog/catalog.json").bufferedReader().use { it.readText() })
        .getJSONArray("models")
    return List(array.length()) { i ->
        val m = array.getJSONObject(i)
        val files = m.getJSONArray("files")
        CatalogModel(
            m.getString("id"),
            m.getString("name"),
            m.getString("family"),
            m.getString("ecuCode"),
            m.optString("image"),
            List(files.length()) { j ->
                val f = files.getJSONObject(j)
                // baseAddress defaults to 0 and compatibilityNote to an empty string; a blank note
                // is what makes an XDF eligible in preferredXdf.
                CatalogFile(
                    f.getString("name"),
                    f.getString("kind"),
                    f.getLong("size"),
                    f.getString("sha256"),
                    f.getString("asset"),
                    f.optInt("baseAddress", 0),
                    f.optString("compatibilityNote", "")
                )
            }
        )
    }.sortedWith(compareBy({ !it.usable }, { it.family }, { it.id }))
}

/**
 * Owns the catalog screen's state. It loads models once, derives the visible list from search and
 * family, and opens the pair sheet while a model is selected.
 */
@Composable
fun VehicleCatalog(viewModel: MainViewModel, onOpenTune: () -> Unit) {
    val context = LocalContext.current
    var models by remember { mutableStateOf<List<CatalogModel>>(emptyList()) }
    var problem by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Search and family use rememberSaveable so they survive recreation, while models are not
    // saved and are reloaded by the effect below.
    val searchState = rememberSaveable { mutableStateOf("") }
    var search by searchState
    // This literal is the "no family filter" sentinel; it must match the string used in the
    // filter, the chip list and the empty-state reset.
    val familyState = rememberSaveable { mutableStateOf("ทั้งหมด") }
    var family by familyState
    val selectedState = remember { mutableStateOf<CatalogModel?>(null) }
    var selected by selectedState
    // Keyed on Unit, so it runs once per entry into composition. On failure models stays empty and
    // the message is shown, and loading is cleared in both cases.
    LaunchedEffect(Unit) {
        try { models = withContext(Dispatchers.IO) { loadVehicleCatalog(context) } }
        catch (e: Exception) { problem = "อ่านคลังรถไม่สำเร็จ: ${e.message}" }
        loading = false
    }
    // Recomputed only when models, search or family change. For example, a search of "  abc 12 "
    // gives the terms abc and 12. A model matches when both appear somewhere in its lowercased id,
    // name, ecuCode and family joined by spaces, in any order. A blank search yields no terms, so
    // all() is true and every model passes.
    val visible = remember(models, search, family) {
        val terms = search.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        models.filter { m ->
            (family == "ทั้งหมด" || m.family == family) &&
                terms.all { t ->
                    sequenceOf(m.id, m.name, m.ecuCode, m.family).joinToString(" ").lowercase().contains(t)
                }
        }
    }
    Column(Modifier.fillMaxSize().background(CatalogBg)) {
        // In landscape the header text is dropped and padding shrinks, leaving more height for the
        // list.
        val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        Column(Modifier.padding(start = 22.dp, top = if (landscape) 2.dp else 18.dp, end = 22.dp, bottom = if (landscape) 2.dp else 10.dp)) {
            if (!landscape) {
                Text("GARAGE / FILE LIBRARY", color = CatalogAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                Spacer(Modifier.height(6.dp))
                Text("เลือกรถ แล้วเริ่มจูน", color = Color.White, fontSize = 27.sp, fontWeight = FontWeight.Bold)
                Text("${models.size} รหัส ECU ในแอป · ใช้งานออฟไลน์", color = CatalogMuted, fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))
            }
            OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = CatalogAccent, unfocusedBorderColor = Color(0xFF2D3442), focusedContainerColor = CatalogSurface, unfocusedContainerColor = CatalogSurface, focusedTextColor = Color.White, unfocusedTextColor = Color.White),
                placeholder = VehicleCatalogSlots.searchPlaceholder,
                leadingIcon = VehicleCatalogSlots.searchIcon,
                trailingIcon = { if (search.isNotEmpty()) IconButton({ search = "" }, content = VehicleCatalogSlots.clearSearchIcon) })
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips come from the loaded data: the sentinel first, then each distinct family
            // sorted alphabetically, so the row is empty apart from the sentinel until loading
            // finishes.
            val families = listOf("ทั้งหมด") + models.map { it.family }.distinct().sorted()
            families.forEach { f ->
                FilterChip(family == f, { family = f }, { Text(f, fontSize = 12.sp) }, shape = RoundedCornerShape(50), colors = FilterChipDefaults.filterChipColors(containerColor = CatalogSurface, labelColor = CatalogMuted, selectedContainerColor = CatalogAccent, selectedLabelColor = CatalogBg))
            }
        }
        val usable = visible.count { it.usable }
        Text("${visible.size} รายการ  ·  $usable รายการมีคู่ไฟล์พร้อมเปิด", Modifier.padding(horizontal = 22.dp, vertical = 10.dp), color = CatalogMuted, fontSize = 12.sp)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = CatalogAccent)
        problem?.let { Text(it, Modifier.padding(22.dp), color = Color(0xFFFF8191)) }
        // weight(1f) gives the list whatever height the header, chips and status lines leave.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items are keyed by id, so ids in the catalog must be unique; LazyColumn throws on
            // duplicate keys.
            items(visible.size, key = ItemKeyLookup({ (it as CatalogModel).id }, visible),
                contentType = VehicleCatalogItemContentType(VehicleCatalogNullContentType, visible)) { VehicleCatalogItemContent(it, visible, selectedState) }
            // Shown only after loading, so an in-progress load never flashes the empty message;
            // tapping it clears both search and family.
            if (!loading && visible.isEmpty()) item { VehicleCatalogEmptyItem(searchState, familyState) }
        }
    }
    // Both callbacks clear selected, which removes the sheet; onTune additionally calls
    // onOpenTune.
    selected?.let { m ->
        VehiclePairSheet(m, viewModel, onDismiss = { selected = null }, onTune = { selected = null; onOpenTune() })
    }
}

/**
 * The status line checks usable first, then complete, then whether any BIN exists; the final
 * branch covers models that have only XDFs. The icon and colour follow usable alone.
 */
@Composable
internal fun VehicleModelCard(m: CatalogModel, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = CatalogSurface) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            VehicleCatalogImage(m, Modifier.size(108.dp).clip(RoundedCornerShape(18.dp)))
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(m.family, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                Text(m.id, Modifier.padding(top = 4.dp), color = CatalogAccent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // A fixed maker prefix is stripped from the display name only; search still
                // matches against the full name.
                Text(m.name.removePrefix("Honda "), Modifier.padding(top = 4.dp), color = CatalogMuted, fontSize = 11.sp, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Icon(if (m.usable) Icons.Rounded.CheckCircle else Icons.Rounded.FolderOpen, null, Modifier.size(13.dp), tint = if (m.usable) Color(0xFF66DFC0) else Color(0xFFFFC179))
                    Text(when { m.usable -> "BIN + XDF"; m.complete -> "XDF ต้องตรวจแกน"; m.bins.isNotEmpty() -> "มี BIN · ยังไม่มี XDF"; else -> "มี XDF · ยังไม่มี BIN" }, color = if (m.usable) Color(0xFF66DFC0) else Color(0xFFFFC179), fontSize = 10.sp)
                }
            }
            Icon(Icons.AutoMirrored.Rounded.ArrowForward, "เลือกไฟล์ ${m.id}", Modifier.size(18.dp), tint = CatalogMuted)
        }
    }
}

/**
 * The bitmap state is keyed on m.image, so a card reused for another model resets to null and
 * reloads. Any exception while opening or decoding is swallowed by runCatching, and decodeStream
 * can also return null; either way the placeholder stays.
 */
@Composable
internal fun VehicleCatalogImage(m: CatalogModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var image by remember(m.image) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(m.image) {
        image = withContext(Dispatchers.IO) {
            loadCatalogImage(m, context)
        }
    }
    // พื้นขาวรองรับภาพ; พื้นเข้มเป็น fallback เวลารูปยังโหลดไม่เสร็จ
    Box(
        modifier = modifier
            .background(if (image == null) Color(0xFF222A37) else Color.White),
        contentAlignment = Alignment.Center
    ) {
        // The background switches to white only once a bitmap exists, so the dark fallback is
        // shown during loading and after failure.
        image?.let {
            Image(
                bitmap = it,
                contentDescription = "ภาพประกอบ ${m.family}",
                modifier = Modifier.fillMaxSize().padding(5.dp),
                contentScale = ContentScale.Fit)
        } ?: Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.DirectionsBike, null, Modifier.size(36.dp), tint = CatalogMuted)
            Text("ยังไม่มีภาพตรงรุ่น", Modifier.padding(top = 5.dp), color = CatalogMuted, fontSize = 9.sp)
        }
    }
}

/**
 * Returns null when there is no BIN. Only XDFs with a blank compatibility note are considered,
 * tried in this order: same file stem as the BIN ignoring case, then a file named after the model
 * id plus .xdf, then the only remaining candidate. For example, with a BIN named ABC.bin and
 * candidates abc.xdf and other.xdf, the first rule picks abc.xdf. With two candidates that match
 * neither rule, singleOrNull gives null.
 */
fun preferredXdf(model: CatalogModel, bin: CatalogFile?): CatalogFile? {
    val stem = bin?.name?.substringBeforeLast('.') ?: return null
    val safeXdfs = model.xdfs.filter { it.compatibilityNote.isBlank() }
    return safeXdfs.firstOrNull { it.name.substringBeforeLast('.').equals(stem, true) }
        ?: safeXdfs.firstOrNull { it.name.equals(model.id + ".xdf", true) }
        ?: safeXdfs.singleOrNull()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VehiclePairSheet(model: CatalogModel, viewModel: MainViewModel, onDismiss: () -> Unit, onTune: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on model.id, so opening another model resets the choice to its first BIN and that
    // BIN's preferred XDF.
    val binState = remember(model.id) { mutableStateOf(model.bins.firstOrNull()) }
    val bin by binState
    val xdfState = remember(model.id) { mutableStateOf(preferredXdf(model, bin)) }
    val xdf by xdfState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    val tuned = viewModel.binManager.collectAsState()
    // Refusing the Hidden state while busy stops a swipe from closing the sheet mid-verification;
    // onDismissRequest is guarded the same way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true,
        confirmValueChange = { !busy || it != SheetValue.Hidden })
    // A cancelled picker (null uri) or no selected XDF does nothing. The XDF is captured at
    // callback time, so later taps cannot change what gets opened.
    val pickTune = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val selectedXdf = xdf
        if (uri != null && selectedXdf != null) {
            busy = true
            problem = null
            scope.launch {
                // nanoTime makes each attempt's received name distinct.
                val received = "against-${System.nanoTime()}.bin"
                try {
                    // Throws IllegalStateException if no BIN is selected; the catch below turns it
                    // into the on-screen message.
                    val selectedBin = checkNotNull(bin)
                    val source = withContext(Dispatchers.IO) { copyCatalogFile(context, selectedBin) }
                    withContext(Dispatchers.IO) {
                        // A null stream from the resolver raises a NullPointerException with no
                        // message, so the generic fallback text is shown instead.
                        context.contentResolver.openInputStream(uri)!!.use { input ->
                            val temp = File(source.parentFile, "$received.tmp")
                            // A copy that fails or is rejected is deleted; an accepted one is renamed first.
                            try {
                                temp.outputStream().use { input.copyTo(it) }
                                // Rejected when the size is incompatible, no platform or base address
                                // was found, or the file is not already correct and yields no
                                // checksums or no fixes.
                                val result = ChecksumService.verify(source, temp, selectedXdf.baseAddress)
                                if (!result.compatibleFileSize || result.platform.isNullOrBlank() ||
                                    (result.baseAddressUsed == null) ||
                                    (!result.alreadyCorrect && (result.checksumCount == 0 || result.fixes.isEmpty())))
                                    throw IllegalArgumentException("ไฟล์แทรกโค้ดนี้ไม่เข้ากับ BIN และ XDF ที่เลือก")
                                temp.renameTo(File(source.parentFile, received))
                            } finally {
                                temp.delete()
                            }
                        }
                    }
                    // Reached only after verification, so the view model receives the verified
                    // BIN, the chosen XDF and the received file name together.
                    if (viewModel.openBinFile(context, source.name, selectedXdf.name, false, replaceTune = true, received,
                        requestedXdfAssetName = selectedXdf.asset, baseAddress = selectedXdf.baseAddress)) onTune()
                    else problem = "เปิดไฟล์จากคนทำไม่สำเร็จ ไฟล์ที่จูนอยู่ยังคงเดิม"
                } catch (e: Exception) {
                    problem = e.message ?: "ตรวจไฟล์จากคนทำไม่สำเร็จ"
                } finally {
                    busy = false
                }
            }
        }
    }
    // A tuned BIN saved on the device opens against the chosen XDF after loadTunedPicker's size check.
    val pickSaved = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val selectedXdf = xdf
        if (uri != null && selectedXdf != null) {
            busy = true
            problem = null
            scope.launch { loadTunedPicker(model, viewModel, context, uri, selectedXdf, onTune, binState, problemState, busyState) }
        }
    }
    ModalBottomSheet(onDismissRequest = { if (!busy) onDismiss() }, sheetState = sheetState, containerColor = CatalogSurface, contentColor = Color.White) {
        // The sheet body: the file choices, opening the pair and opening a saved BIN.
        with(VehiclePairSheetContent(model, binState, xdfState, scope, context, viewModel, onTune, pickSaved, busyState, problemState, tuned)) { invoke() }
        Column(Modifier.padding(16.dp)) {
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = CatalogAccent)
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Any MIME type is accepted; whether the file fits is decided by ChecksumService,
                // not by its type.
                Button(onClick = { pickTune.launch(arrayOf("*/*")) }, enabled = !busy) { Text("เลือกไฟล์") }
                // Starts tuning without opening any file from this sheet; the parent clears the
                // selection before navigating.
                Button(onClick = onTune, enabled = !busy) { Text("เริ่มจูน") }
            }
        }
    }
}

/**
 * The row and the radio button both call onSelect, and enabled turns off both so choices are
 * locked while busy.
 */
@Composable
internal fun CatalogFileChoice(file: CatalogFile, selected: Boolean, enabled: Boolean, onSelect: () -> Unit) {
    Surface(
        color = if (selected) Color(0xFF213744) else CatalogBg,
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onSelect)
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            RadioButton(selected = selected, onClick = onSelect,
                enabled = enabled, colors = RadioButtonDefaults.colors(selectedColor = CatalogAccent))
            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                Text(file.name, color = Color.White, fontSize = 12.sp, maxLines = 3, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                // Size uses integer division, so 1,500 bytes shows as 1 KB and anything under
                // 1,024 bytes shows as 0 KB.
                Text("${file.kind.uppercase()} · ${file.size / 1024} KB", color = CatalogMuted, fontSize = 10.sp)
                if (file.compatibilityNote.isNotBlank()) Text(file.compatibilityNote,
                    Modifier.padding(top = 4.dp), color = Color(0xFFFFC179), fontSize = 11.sp)
            }
        }
    }
}

/**
 * Reads the whole asset into memory, checks it against the catalog's size and digest, then writes
 * it into catalog_working, creating the directory if needed. A failed check throws
 * IllegalArgumentException through require, and the sheet displays its message.
 */
fun copyCatalogFile(context: Context, file: CatalogFile): File {
    val bytes = context.assets.open(file.asset).use { it.readBytes() }
    // Masking with 255 keeps signed bytes non-negative, so a byte of -1 becomes 255 and prints as
    // ff; each byte is always exactly two lowercase hex digits.
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
    // The digest comparison is exact and case-sensitive, so sha256 values in the catalog must be
    // lowercase hex to pass.
    require(bytes.size.toLong() == file.size && digest == file.sha256) { "ตรวจสอบไฟล์ ${file.name} ไม่ผ่าน" }
    val dir = File(context.filesDir, "catalog_working").apply { mkdirs() }
    // ชื่อไฟล์ตาม hash+kind จึงเขียนทับไฟล์เดิมทุกครั้ง
    val out = File(dir, "${file.sha256}.${file.kind}")
    out.writeBytes(bytes)
    return out
}
