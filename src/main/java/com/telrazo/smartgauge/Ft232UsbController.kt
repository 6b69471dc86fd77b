/*
 * Finds an attached supported FT232, obtains USB permission when needed and opens an Ft232Session
 * on an IO coroutine, reporting the result through the three callbacks. One broadcast receiver,
 * registered by start and removed by stop, carries the permission reply and attach and detach
 * events. The registered, permissionPending and opening flags keep at most one permission request
 * and one open in flight. activeSession and activeDeviceName let a detach of that device close the
 * session and call onDetached.
 */
package com.telrazo.smartgauge

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class Ft232UsbController(
    private val context: Context,
    private val onReady: (Ft232Session) -> Unit,
    private val onDetached: () -> Unit,
    private val onMessage: (String) -> Unit,
) {
    private val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val permissionAction = context.packageName + ".FT232_PERMISSION"
    /**
     * SupervisorJob keeps one failed open from cancelling the scope for later opens.
     */
    private val usbScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var registered = false
    private var permissionPending = false
    private var opening = false
    @Volatile private var activeSession: Ft232Session? = null
    @Volatile private var activeDeviceName: String? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                permissionAction -> {
                    // Cleared on every reply, granted or not, so a later attach can ask again
                    // after a denial.
                    permissionPending = false
                    val device = usbDevice(intent)
                    if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        open(device)
                    } else {
                        onMessage("ยังไม่ได้รับอนุญาตให้ใช้สาย FT232")
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = usbDevice(intent) ?: return
                    if (isSupportedFt232(device.vendorId, device.productId)) requestOrOpen(device)
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = usbDevice(intent) ?: return
                    // Detaches of other devices, or any detach while no session is active, are
                    // ignored.
                    if (device.deviceName == activeDeviceName) {
                        activeSession?.close()
                        activeSession = null
                        activeDeviceName = null
                        onDetached()
                    }
                }
            }
        }
    }

    private fun usbDevice(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getParcelableExtra exists from API 33; older versions use the deprecated
            // untyped form.
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    fun start() {
        // Registers only once, so repeated start calls only retry autoConnect.
        if (!registered) {
            val filter = IntentFilter(permissionAction).apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag") context.registerReceiver(receiver, filter)
            }
            registered = true
        }
        autoConnect()
    }

    fun stop() {
        if (registered) runCatching { context.unregisterReceiver(receiver) }
        registered = false
        // Cleared so the next start can ask again, because a reply arriving after unregistering is
        // never received.
        permissionPending = false
    }

    /**
     * Returns true whenever a supported device is listed, even if it only led to a permission
     * request and not an open.
     */
    fun autoConnect(): Boolean {
        val device = manager.deviceList.values.firstOrNull {
            isSupportedFt232(it.vendorId, it.productId)
        } ?: return false
        requestOrOpen(device)
        return true
    }

    private fun requestOrOpen(device: UsbDevice) {
        when {
            manager.hasPermission(device) -> open(device)
            // Asks at most once until a reply arrives; devices seen in the meantime without
            // permission are skipped.
            !permissionPending -> {
                permissionPending = true
                // FLAG_MUTABLE lets the system add the device and grant extras to this intent, and
                // setPackage keeps the broadcast within this app.
                val intent = PendingIntent.getBroadcast(
                    context,
                    232,
                    Intent(permissionAction).setPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                manager.requestPermission(device, intent)
            }
        }
    }

    @Synchronized
    private fun open(device: UsbDevice) {
        // Already connected to this device with an open session, so nothing to do.
        if (activeDeviceName == device.deviceName && activeSession?.isClosed == false) return
        // Only one open runs at a time, and none after stop.
        if (opening || !registered) return
        opening = true
        // Session setup blocks on control transfers of up to 1000 ms each, so it runs on the IO
        // dispatcher and not on the receiver's thread.
        usbScope.launch {
            try {
                runCatching { Ft232Session.open(manager, device) }
                    .onSuccess { session ->
                        if (registered && device.deviceName in manager.deviceList) {
                            activeSession = session
                            activeDeviceName = device.deviceName
                            onReady(session)
                        } else {
                            session.close()
                        }
                    }
                    .onFailure { error ->
                        if (registered) onMessage("เปิด FT232 ไม่สำเร็จ: ${error.message}")
                    }
            } finally {
                // Reset under the same lock that open uses, so a new open can start once this one
                // finishes, whatever its outcome.
                synchronized(this@Ft232UsbController) { opening = false }
            }
        }
    }
}
