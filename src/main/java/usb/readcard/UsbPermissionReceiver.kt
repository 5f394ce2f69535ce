/*
 * Handles three USB broadcasts for the card readers: a permission answer, a device attach and a
 * device detach. A permission answer with a device opens the channel of the reader singleton whose
 * vendor and product ID pair matches it. A permission answer without a device falls back to the
 * reader chosen by Constant.READCARD_TYPE. An attach starts a one-second delayed device search on
 * the matching singleton. A detach of any of the five known pairs clears Constant.OPEN_USB and
 * stops and releases whatever reader AppHolder.currentReader holds.
 */
package usb.readcard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.holder.AppHolder
import app.nfc.reader.UsbSamReader
import com.vallerex.constants.Constant
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UsbPermissionReceiver : BroadcastReceiver() {

    /**
     * Only intents whose action equals exactly this string reach the permission branch.
     */
    val permissionAction = "com.android.example.USB_PERMISSION"

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives a null action, so no branch matches and the broadcast is ignored.
        when (intent?.action) {
            // 获得了USB权限
            permissionAction -> {
                // Without a context nothing is opened, since every reader call below needs it.
                context?.let {
                    val usbDevice = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    LogUtils.i("readcard", "获得了usb使用权限,VID:" + usbDevice?.vendorId + "，PID:" + usbDevice?.productId)
                    if (null != usbDevice) {
                        // An answer that carries the device carries the user's choice too: a
                        // refusal opens nothing (opening would fail and ask again).
                        if (intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) != true) return
                        // The pairs are tested in order and the first match wins. A device with
                        // Constant.USB_VID and Constant.USB_PID goes to UsbHidDevice, and a device
                        // matching no pair is ignored.
                        if (usbDevice.vendorId == Constant.USB_VID && usbDevice.productId == Constant.USB_PID) {
                            UsbHidDevice.instance.getChannle(it, usbDevice)
                        } else if (usbDevice.vendorId == Constant.USB_XZKJ_VID && usbDevice.productId == Constant.USB_XZKJ_PID) {
                            UsbHidDeviceXZKJ.instance.getChannle(it, usbDevice)
                        } else if (usbDevice.vendorId == Constant.USB_DK_VID && usbDevice.productId == Constant.USB_DK_PID) {
                            UsbHidDevicedk.instance.getChannle(it, usbDevice)
                        } else if (usbDevice.vendorId == Constant.SAM_USB_VID && usbDevice.productId == Constant.SAM_USB_PID) {
                            // This reader is reached through init rather than instance, like every
                            // other SamUsbDevice call here.
                            SamUsbDevice.init.getChannle(it, usbDevice)
                        } else if (usbDevice.vendorId == Constant.SAM_USB_VID_2 && usbDevice.productId == Constant.SAM_USB_PID_2) {
                            // dk sam
                            UsbSamReader.getInstance().openChannel(it, usbDevice)
                        }
                    } else {
                        // no device in the intent: open the reader selected by READCARD_TYPE
                        when (Constant.READCARD_TYPE.ordinal) {
                            // The numbers are positions in the READCARD_TYPE enum. Inserting or
                            // reordering entries there silently changes which reader opens. An
                            // ordinal not listed opens nothing.
                            0, 3, 16 -> {
                                UsbHidDevice.instance.getChannle(it)
                            }
                            4, 19, 24 -> {
                                // For these types the SAM reader is looked up with getUsbDevice
                                // instead of having a channel opened directly.
                                SamUsbDevice.init.getUsbDevice(it)
                            }
                            7 -> {
                                UsbHidDeviceXZKJ.instance.getChannle(it)
                            }
                            10, 13 -> {
                                UsbHidDevicedk.instance.getChannle(it)
                            }
                            26 -> {
                                // This type asks for permission again instead of opening, so its
                                // answer returns here carrying a device.
                                UsbSamReader.getInstance().requestUsbPermission(it)
                            }
                        }
                    }
                }
            }
            // 接入了USB设备
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                val usbDevice = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                LogUtils.i("readcard", "usb设备插入:" + "VID:" + usbDevice?.vendorId + " PID:" + usbDevice?.productId)

                if (null != context) {
                    if (usbDevice != null && usbDevice.vendorId == Constant.USB_VID && usbDevice.productId == Constant.USB_PID) {
                        // GlobalScope.launch runs on Dispatchers.Default after onReceive has
                        // returned. Nothing cancels the coroutine, so findDevice runs one second
                        // later even if the device was unplugged meanwhile.
                        GlobalScope.launch {
                            delay(1000)
                            UsbHidDevice.instance.findDevice(context)
                        }
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.USB_XZKJ_VID && usbDevice.productId == Constant.USB_XZKJ_PID) {
                        GlobalScope.launch {
                            delay(1000)
                            // Same delayed search as above, but for the UsbHidDeviceXZKJ
                            // singleton.
                            UsbHidDeviceXZKJ.instance.findDevice(context)
                        }
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.USB_DK_VID && usbDevice.productId == Constant.USB_DK_PID) {
                        GlobalScope.launch {
                            delay(1000)
                            // Same delayed search as above, but for the UsbHidDevicedk singleton.
                            UsbHidDevicedk.instance.findDevice(context)
                        }
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.SAM_USB_VID && usbDevice.productId == Constant.SAM_USB_PID) {
                        GlobalScope.launch {
                            delay(1000)
                            // Same delayed search as above, but for the SamUsbDevice singleton.
                            SamUsbDevice.init.findDevice(context)
                        }
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.SAM_USB_VID_2 && usbDevice.productId == Constant.SAM_USB_PID_2) {
                        // dk sam
                        GlobalScope.launch {
                            delay(1000)
                            // Same delayed search as above, but for the UsbSamReader singleton.
                            UsbSamReader.getInstance().findDevice(context)
                        }
                    }
                }
            }
            // USB设备被拔出
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val usbDevice = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                LogUtils.i("readcard", "usb设备拔出:" + "VID:" + usbDevice?.vendorId + " PID:" + usbDevice?.productId)
                if (null != context) {
                    // This test covers the same five pairs as the attach branch, so removing any
                    // other USB device leaves the reader running.
                    if (usbDevice != null && ((usbDevice.vendorId == Constant.USB_VID && usbDevice.productId == Constant.USB_PID) || (usbDevice.vendorId == Constant.USB_XZKJ_VID && usbDevice.productId == Constant.USB_XZKJ_PID) || (usbDevice.vendorId == Constant.SAM_USB_VID && usbDevice.productId == Constant.SAM_USB_PID) || (usbDevice.vendorId == Constant.SAM_USB_VID_2 && usbDevice.productId == Constant.SAM_USB_PID_2) || (usbDevice.vendorId == Constant.USB_DK_VID && usbDevice.productId == Constant.USB_DK_PID))) {
                        // The flag is cleared before the reader is stopped.
                        Constant.OPEN_USB = false
                        // This acts on the current reader whichever of the five devices was
                        // removed. A null reader skips both calls.
                        AppHolder.currentReader?.readCardStop()
                        // Release runs only after readCardStop, so reading halts before resources
                        // are freed.
                        AppHolder.currentReader?.readCardReleaseDestory()
                    }
                }
            }
        }
    }
}
