/*
 * Turns GPS provider fixes into state flows: speed in km/h, a snapshot of speed, heading and
 * accuracy, a status text, and a distance summed while tracking is on. startTracking registers the
 * listener for fixes about every 500 ms. Each fix is first checked for accuracy and age. Speed
 * then comes from the reported value or, if that is absent, from distance over time since the
 * previous accepted fix. lastLocation and lastLocationAtMs carry that previous fix between
 * callbacks. Clearing lastLocation on a rejected fix, on provider loss or in stopTracking stops
 * any distance or speed from being measured across the gap.
 */
package com.telrazo.smartgauge

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

class GpsService(
    context: Context
) {

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _speedKmh = MutableStateFlow(0)
    val speedKmh: StateFlow<Int> = _speedKmh.asStateFlow()

    private val _gpsSnapshot = MutableStateFlow<GpsSnapshot?>(null)
    val gpsSnapshot: StateFlow<GpsSnapshot?> = _gpsSnapshot.asStateFlow()

    private val _status = MutableStateFlow("รอสัญญาณ GPS")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _accumulatedDistanceM = MutableStateFlow(0f)
    val accumulatedDistanceM: StateFlow<Float> = _accumulatedDistanceM.asStateFlow()

    private var lastLocation: Location? = null
    private var lastLocationAtMs: Long = 0L
    private var isDistanceTracking: Boolean = false
    private var trackingStartLocation: Location? = null

    /**
     * Zeroes the total. The first step is then measured from whatever fix lastLocation already
     * holds.
     */
    fun startDistanceTracking() {
        _accumulatedDistanceM.value = 0f
        trackingStartLocation = lastLocation
        isDistanceTracking = true
    }

    /**
     * Pauses accumulation but keeps the total, unlike resetDistanceTracking.
     */
    fun stopDistanceTracking() {
        isDistanceTracking = false
    }

    fun resetDistanceTracking() {
        isDistanceTracking = false
        _accumulatedDistanceM.value = 0f
        trackingStartLocation = null
    }

    private val locationListener = object : LocationListener {

        override fun onLocationChanged(location: Location) {
            // Uses the elapsed-realtime clock so the age check compares directly with
            // SystemClock.elapsedRealtime().
            val fixAtMs = location.elapsedRealtimeNanos / 1_000_000L
            val accuracyAvailable = location.hasAccuracy()
            // A rejected fix drops lastLocation, so the next good fix neither adds distance nor
            // derives speed from a stale point.
            if (!accuracyAvailable || !gpsFixUsable(location.accuracy, SystemClock.elapsedRealtime() - fixAtMs)) {
                _status.value = "สัญญาณ GPS ยังไม่แม่นยำ"
                _gpsSnapshot.value = null
                _speedKmh.value = 0
                lastLocation = null
                return
            }

            if (isDistanceTracking) {
                lastLocation?.let { prev ->
                    val delta = prev.distanceTo(location)
                    // A step of 100 m or more is discarded whole as a jump, not clipped. For
                    // example, 120 m adds nothing.
                    if (delta < 100f) {
                        _accumulatedDistanceM.value = _accumulatedDistanceM.value + delta
                    }
                }
            }

            val speed = if (location.hasSpeed()) {
                // An out-of-range reported speed clears the outputs but still keeps this fix as
                // the reference point.
                gpsSpeedValue(location.speed) ?: run {
                    _gpsSnapshot.value = null
                    _speedKmh.value = 0
                    _status.value = "รอค่าความเร็ว GPS ที่ใช้ได้"
                    // The distance up to this fix is counted, so the next one measures from here.
                    lastLocation = location
                    lastLocationAtMs = fixAtMs
                    return
                }
            } else {
                // Without a reported speed, derive it from the distance to the previous fix.
                val previous = lastLocation
                val previousAtMs = lastLocationAtMs
                // With no earlier fix or no forward time step, the speed is 0.
                if (previous == null || previousAtMs <= 0L || fixAtMs <= previousAtMs) {
                    0
                } else {
                    val seconds = (fixAtMs - previousAtMs) / 1_000f
                    val distance = previous.distanceTo(location)
                    // For example, fixes 1 s apart that are 10 m apart with 4 m accuracy give
                    // jitter 4 and 10 m/s, which is 36 km/h. A 2 m move gives 0. A gap outside 0.5
                    // to 5 s also gives 0.
                    val jitter = maxOf(3f, maxOf(location.accuracy, previous.accuracy))
                    if (seconds !in 0.5f..5f || distance < jitter) 0
                    else gpsSpeedValue(distance / seconds) ?: 0
                }
            }
            val heading = if (location.hasBearing()) location.bearing.roundToInt() else 0
            val acc = if (location.hasAccuracy()) location.accuracy.roundToInt() else 0

            _speedKmh.value = speed
            _gpsSnapshot.value = GpsSnapshot(speed, heading, acc, fixAtMs)
            _status.value = "GPS พร้อม • ความแม่นยำ ${acc}"
            lastLocation = location
            lastLocationAtMs = fixAtMs
        }

        override fun onProviderDisabled(provider: String) {
            _gpsSnapshot.value = null
            _speedKmh.value = 0
            lastLocation = null
            _status.value = "กรุณาเปิดตำแหน่ง / GPS"
        }

        override fun onProviderEnabled(provider: String) = Unit

        @Suppress("DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    @SuppressLint("MissingPermission")
    fun startTracking() {
        try {
            // The status is set before registering. Any exception, such as a missing location
            // permission, is caught and shown in the status text instead.
            _status.value = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                "รอสัญญาณ GPS"
            } else {
                "กรุณาเปิดตำแหน่ง / GPS"
            }

            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                500L,
                0f,
                locationListener
            )
        } catch (e: Exception) {
            _status.value = "เปิด GPS ไม่ได้: ${e.message}"
            _gpsSnapshot.value = null
            _speedKmh.value = 0
        }
    }

    /**
     * Leaves the distance total and the status text unchanged.
     */
    fun stopTracking() {
        locationManager.removeUpdates(locationListener)
        _gpsSnapshot.value = null
        _speedKmh.value = 0
        lastLocation = null
    }
}
