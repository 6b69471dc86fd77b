/*
 * Wraps Compose State and MutableState values in small named getters and setters, so each read or
 * write of .value goes through one function. Reads made during composition are tracked by Compose,
 * and writes trigger recomposition of the code that read them. The table callbacks go through
 * MainViewModel: clicks and picks call selectTable, and cell edits call updateTableValue with the
 * table held in the selectedTable state.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// State readers and writers, the table-selection and value-update
// callbacks, and the nearest-axis lookup used by the tuning screen.

private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readText11(state: MutableState<String>): String = state.value

private fun readFlag14(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag15(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag17(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag18(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag25(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag26(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag28(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag29(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readFlag31(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag32(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readFlag34(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag35(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag37(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag38(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readFlag40(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag41(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readText43(state: MutableState<String>): String = state.value

private fun readFlag50(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag51(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Deselects the open table if there is one, otherwise runs the fallback action.
private fun onTableClick(model: MainViewModel, onNoTable: () -> Unit, selectedTable: State<XdfTable?>) {
    // The table is read through selectedTable2 when the click happens, so a non-null value always
    // leads to selectTable(null), and the fallback runs only while the state holds null.
    if (selectedTable2(selectedTable) != null) model.selectTable(null) else onNoTable()
}

private fun readFlag78(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag79(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Writes false to the showPicker state first, then hands the chosen table to model.selectTable.
 */
private fun onTablePicked(model: MainViewModel, showPicker: MutableState<Boolean>, table: XdfTable) {
    writeFlag79(showPicker, false)
    model.selectTable(table)
}

private fun readText90(state: MutableState<String>): String = state.value

/**
 * Takes the value before the state, unlike the write helpers, and forwards it to writeText91.
 */
private fun applyText(value: String, text: MutableState<String>) { writeText91(text, value) }

fun readFlag102(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag103(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Precondition: selectedTable must hold a table when this runs, since the !! on its value throws
 * NullPointerException on null. Row, col and value pass to updateTableValue unchanged.
 */
private fun updateCell(model: MainViewModel, selectedTable: State<XdfTable?>, row: Int, col: Int, value: Double) {
    model.setTableCell(selectedTable2(selectedTable)!!, row, col, value)
}

/**
 * Linear scan for the index whose value is closest to target in absolute distance; e.g. axis [0,
 * 10, 20] with target 14 gives distances 14, 4, 6 and returns 1. The strict less-than keeps the
 * first of equal distances, so target 15 also returns 1. An empty array, or a NaN target whose
 * distances never compare less, returns 0.
 */
fun nearestAxisIndex(axisValues: DoubleArray, target: Double): Int {
    var bestIdx = 0
    var bestDiff = Double.MAX_VALUE
    for (i in axisValues.indices) {
        val diff = Math.abs(axisValues[i] - target)
        if (diff < bestDiff) { bestDiff = diff; bestIdx = i }
    }
    return bestIdx
}

/**
 * These selectors return the state's value as is, null included.
 */
fun selectedFile0(state: State<XdfFile?>): XdfFile? = state.value

fun selectedBin1(state: State<BinManager?>): BinManager? = state.value

fun selectedTable2(state: State<XdfTable?>): XdfTable? = state.value

private fun readText3(state: State<String>): String = state.value

private fun readText4(state: State<String>): String = state.value

fun writeText12(state: MutableState<String>, value: String) { state.value = value }

private fun readFlag21(state: State<Boolean>): Boolean =  state.value

private fun readSize22(state: State<Float>): Float =  state.value

private fun readText23(state: State<String>): String =  state.value

private fun writeText44(state: MutableState<String>, value: String) { state.value = value }

private fun readText48(state: State<String>): String =  state.value

private fun readFlag80(state: State<Boolean>): Boolean = state.value

private fun writeText91(state: MutableState<String>, value: String) { state.value = value }
