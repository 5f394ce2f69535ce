/*
 * Registers one shared UsbPermissionReceiver on the application context for the USB permission
 * action and for device and accessory attach or detach events. The isRegisterReceiver flag keeps
 * registerUsbBoard and unRegistUsb paired, so repeated calls neither register twice nor unregister
 * a receiver that is absent.
 */
package com.vallerex.utils

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import usb.readcard.UsbPermissionReceiver

/**
 * Usb注册工具类
 */
object BoardCastUtils {
    @Volatile
    var isRegisterReceiver = false
    /**
     * The filter reads this value at registration, so changing it afterwards has no effect until
     * the receiver is registered again.
     */
    var ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    val usbReceiver = UsbPermissionReceiver()

    fun registUsbBoard(context: Context) {
        if (isRegisterReceiver == false) {
            isRegisterReceiver = true
            val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
            }
            // From Android 14, context-registered receivers must state whether they are exported,
            // otherwise registration throws; older versions take no flag.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.applicationContext.registerReceiver(usbReceiver, filter,Context.RECEIVER_EXPORTED)
            }else{
                context.applicationContext.registerReceiver(usbReceiver, filter)
            }
        }
    }

    fun unRegistUsb(context: Context) {
        if (isRegisterReceiver) {
            isRegisterReceiver = false
            // Unregisters through the application context, matching the context used for
            // registration.
            context.applicationContext.unregisterReceiver(usbReceiver)
        }
    }

}
