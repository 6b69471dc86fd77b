package com.telrazo.smartgauge

import androidx.compose.ui.graphics.Color

/** One named data series for a chart, with its color and value range; [onRightAxis] places it on the right-hand axis. */
data class ChartSeries(val name: String, val data: List<Float>, val color: Color, val minVal: Float, val maxVal: Float, val onRightAxis: Boolean = false)
