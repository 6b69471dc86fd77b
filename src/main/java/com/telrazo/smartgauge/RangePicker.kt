/*
 * Shows a dialog for picking a set of (row index, column index) cells from a grid whose axis
 * values are rows and cols, either by a preset zone number or by typed inclusive bounds on both
 * axes. The four text fields live in remembered state, and every recomposition re-parses them and
 * rebuilds the matching cell set, which drives both the confirm button and the cell count line. A
 * pick is handed to choose, and the dialog never closes itself after that, so the caller must
 * close it.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlin.math.ceil
import kotlin.math.floor

/**
 * zones maps a cell to its zone index; a cell absent from the map belongs to no zone.
 */
@Composable fun RangePicker(rows:DoubleArray,cols:DoubleArray,zones:Map<Pair<Int,Int>,Int>,close:()->Unit,choose:(Set<Pair<Int,Int>>)->Unit){
    // Defaults are the floor of the minimum and the ceiling of the maximum, so every cell starts
    // selected, e.g. rows 0.5..3.2 give "0.0" and "4.0", and an empty axis gives "0.0" for both.
    // remember has no keys, so later changes to rows or cols do not reset the fields. An
    // unparseable or reversed bound yields an empty set, which disables the confirm button.
    var low by remember{mutableStateOf(floor(rows.minOrNull()?:0.0).toString())};var high by remember{mutableStateOf(ceil(rows.maxOrNull()?:0.0).toString())};var tl by remember{mutableStateOf(floor(cols.minOrNull()?:0.0).toString())};var th by remember{mutableStateOf(ceil(cols.maxOrNull()?:0.0).toString())};val rowLow=low.toDoubleOrNull();val rowHigh=high.toDoubleOrNull();val colLow=tl.toDoubleOrNull();val colHigh=th.toDoubleOrNull();val zone=if(rowLow!=null&&rowHigh!=null&&colLow!=null&&colHigh!=null&&rowLow<=rowHigh&&colLow<=colHigh)rows.indices.flatMap{r->cols.indices.filter{col->rows[r]in rowLow..rowHigh&&cols[col]in colLow..colHigh}.map{col->r to col}}.toSet() else emptySet()
    // Zone button i sends every cell whose value is i, and it is disabled when no cell has that
    // index.
    AlertDialog(onDismissRequest=close,confirmButton={TextButton(onClick={choose(zone)},enabled=zone.isNotEmpty()){Text(CHOOSE)}},modifier=Modifier.fillMaxWidth(.9f),dismissButton={TextButton(onClick=close){Text(CANCEL)}},title={Text("Range")},text={Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Row(verticalAlignment=Alignment.Top){pcZoneNames.forEachIndexed{i,n->TextButton(onClick={choose(zones.filter{it.value==i}.keys)},enabled=zones.containsValue(i)){Text(n)}}};Text("ช่วงเดียวกับ PC • หรือกำหนดขอบเขตแกนเองด้านล่าง");Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){OutlinedTextField(low,{low=it},modifier=Modifier.weight(1f),label={Text("Low")},singleLine=true);OutlinedTextField(high,{high=it},modifier=Modifier.weight(1f),label={Text("High")},singleLine=true);OutlinedTextField(tl,{tl=it},modifier=Modifier.weight(1f),label={Text("TL")},singleLine=true);OutlinedTextField(th,{th=it},modifier=Modifier.weight(1f),label={Text("TH")},singleLine=true)};Text("${zone.size} ช่อง • ใช้กับปรับ % หรือ Auto AFR")}},properties=DialogProperties(usePlatformDefaultWidth=false))
}
