package com.telrazo.smartgauge

// Chart data and clock/date text for the cockpit view.
class CockpitExtras(val rpm: List<Float>, val speed: List<Float>, val afr: List<Float>, val clock: String, val date: String)
