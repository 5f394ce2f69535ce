/*
 * Initializes a serially attached card reader on the IO dispatcher. It sends wake bytes, reads the
 * firmware version, then reads the card serial. When the serial starts with FFFFFFFF or 00000000,
 * it writes a random serial and reads again. Results go to Constant and SpManager. After the IO
 * block, whether Constant.hardwareNumber is empty decides the InitListener result. Any exception
 * inside the block clears that number, so it ends as ININ_FAILE.
 */
package app.readcard.serial2

import android.content.Context
import android.text.TextUtils
import app.holder.AppHolder
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SerialPortInit(private val context: Context?, private val cb: InitListener?) {

    suspend fun initSerialPort() {
        LogUtils.e("串口初始化：====== 3 =======")
        withContext(Dispatchers.IO) {
            try {
                // send 0xAB until the shared counter reaches 10
                val bs_single = byteArrayOf(0xAB.toByte())
                // CardReader.wakeCount is shared, so once it reaches 10 later calls skip these
                // wake bytes. From 0 that is 10 writes 200 ms apart, about 2 s.
                while (CardReader.wakeCount < 10) {
                    IotUtils.writeData(bs_single)
                    delay(200)
                    CardReader.wakeCount++
                }
                val firmware = LocalCmd.CMD_FirmwareVersion //读取固件版本
                IotUtils.writeData(firmware)
                delay(20)
                val firmware_bytes = ByteArray(60)
                // The read counts only when it returns 0. Any other code leaves
                // Constant.firmwareVersion unchanged.
                val rresult = IotUtils.readData(2, firmware_bytes)
                val str_firmware = if (rresult==0) firmware_bytes else null
                if (str_firmware != null) {
                    LogUtils.e("readcard", "读取固件版本: " + BytesUtils.bytesToHexString(str_firmware))
                    // The 60-byte buffer becomes a 120-character hex string. Characters 4 to 7 are
                    // the third and fourth bytes, so "AABB0102..." yields "0102".
                    Constant.firmwareVersion = BytesUtils.bytesToHexString(str_firmware).substring(4,8) //取固件版本序号
                }
                // show device info
                LogUtils.e("readcard", "固件版本: " + Constant.firmwareVersion)

                // read card serial
                IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber) ///发送读卡号指令
                delay(20)
                var serialNumber: String = ""
                serialNumber = CardReader.readCardSerial(60)
                val maxTries = 10  //定义循环次数
                var tries = 0
                // The first read is retried up to 10 more times. Each retry rewrites the command,
                // with 40 ms of delay before reading.
                while (TextUtils.isEmpty(serialNumber) && tries < maxTries) {
                    delay(10)
                    IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber) //再次写读卡号指令
                    delay(30)
                    serialNumber = CardReader.readCardSerial(60)
                    tries++
                }
                // The random serial is generated once, so every rewrite attempt sends the same
                // value.
                val newHardwareNumber = TurnsUtils.randomDeviceSn()
                tries = 0
                // Because of <=, this allows up to 11 write-and-read rounds. A serial that still
                // starts with FFFFFFFF or 00000000 afterwards is non-empty and passes the success
                // check below.
                while (tries <= maxTries && (serialNumber.startsWith("FFFFFFFF") || serialNumber.startsWith("00000000"))) {
                    LogUtils.e("readcard", "读卡序列号: $serialNumber")
                    val writeCardBytes = LocalCmd.CMD_WriteSerialNumber + BytesUtils.hexStringToBytes(newHardwareNumber)
                    IotUtils.writeData(writeCardBytes)
                    delay(30)
                    IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber) //再次写读卡号指令
                    delay(30)
                    serialNumber = CardReader.readCardSerial(60)
                    tries++
                }
                tries = 0
                // A read after the rewrite may come back empty, so the same 10-try read loop runs
                // again.
                while (TextUtils.isEmpty(serialNumber) && tries < maxTries) {
                    delay(10)
                    IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber) //再次写读卡号指令
                    delay(30)
                    serialNumber = CardReader.readCardSerial(60)
                    tries++
                }
                // A null context throws here. The catch then clears Constant.hardwareNumber, which
                // makes init fail.
                val deviceId = DevicesUtils.getDeviceId(context!!)
                Constant.hardwareNumber = serialNumber
                // No serial read fails init below, and the stored serial and SNH stay.
                if (serialNumber.isNotEmpty()) {
                    // The serial and device id are appended to the existing SNH each time, e.g.
                    // "X" becomes "X&serial&deviceId".
                    Constant.SNH = Constant.SNH + "&" + serialNumber + "&" + deviceId
                    SpManager.SNH = Constant.SNH
                    SpManager.hardwareNumber = serialNumber
                }
            } catch (e: Exception) {
                LogUtils.e("串口初始化异常：" + e.message)
                Constant.OPEN_SERIALPORT = false
                Constant.hardwareNumber = ""
            }
        }
        // This check sits outside the try, so both an exception and an empty serial end here and
        // report failure.
        if (TextUtils.isEmpty(Constant.hardwareNumber)) {
            Constant.OPEN_SERIALPORT = false
            cb?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        Constant.OPEN_SERIALPORT = true
        cb?.onResponse(StatusCode.ININ_OK.code)
        // The current reader is reset only after success, and only when MmkvManager holds a
        // context.
        if(MmkvManager.context.get()!=null){
            AppHolder.currentReader?.resetDevice()
        }
    }
}
