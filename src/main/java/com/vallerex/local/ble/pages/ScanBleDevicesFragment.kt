/*
 * Lists nearby Bluetooth devices from classic discovery and BLE scanning, sorts each into a
 * BleDeviceType, and connects to the one the user taps. Discovery broadcasts and LE scan callbacks
 * both feed addScannedDevice. It skips unnamed or already-listed addresses, picks a type from the
 * advertisement hex and the name, and appends to the list the RecyclerView shows. A tap stops
 * scanning and takes one of two paths. ZG_BJ_BLE_01 and FX_YL_BLE_01 devices are bonded first and
 * passed to ChannelInstance.initDevice, with the bond receiver finishing the job once pairing
 * succeeds; every other type goes through Ble2Manager.connectGatt in a coroutine. Scanning starts
 * only once the scan permission is granted and the adapter is on, which is why onViewCreated,
 * onRequestPermissionsResult and onActivityResult can each start it.
 */
package com.vallerex.local.ble.pages

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ble.device.list.BleDeviceAdapter
import com.vallerex.R
import com.vallerex.bean.BleDeviceBean
import com.vallerex.enums.BleDeviceType
import com.vallerex.listener.ItemClickListener
import com.vallerex.extentions.RxLifeScope
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.ble.connectGatt
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.local.ble.abt.listener.DeviceConStatusListen
import com.vallerex.local.ble.fx.BleFXYLManager
import com.vallerex.local.ble.zg.BleZGManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.HHTipUtils
import com.vallerex.utils.LogUtils
import java.util.Locale

/**
 * Implements LeScanCallback so the fragment itself can be passed to startLeScan and stopLeScan,
 * and DeviceConStatusListen so it can be passed as the listener to ChannelInstance.initDevice.
 */
class ScanBleDevicesFragment : Fragment(), BluetoothAdapter.LeScanCallback, DeviceConStatusListen {

    /**
     * Null until onViewCreated, and stays null if neither BluetoothManager nor getDefaultAdapter
     * gives one; startScanDevice and stopScanDevice then do nothing.
     */
    var bluetoothAdapter: BluetoothAdapter? = null

    //添加页面xml中的控件
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    //保存选中的设备
    var selectedDevice: BleDeviceBean? = null

    private lateinit var adapter: BleDeviceAdapter
    /**
     * The adapter is built over this same list instance, so every change here must be followed by
     * a notify call on the adapter; entries are unique by address and cleared on pull-to-refresh.
     */
    private val devices = mutableListOf<BleDeviceBean>()

    /**
     * Bound to the main looper: it hides the refresh spinner after a delay and moves connectGatt
     * results onto the UI thread; onDestroy drops everything still queued on it.
     */
    var handler: Handler = Handler(Looper.getMainLooper())

    // onViewCreated returns before registering the receiver on a phone without BLE
    private var receiverRegistered = false

    /**
     * Registered in onViewCreated for discovery results and bond-state changes; bond results
     * complete the pairing path started from an item click.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                //接收发现设备广播
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // This broadcast is not read for signal strength or advertisement data here,
                    // so 0 and null are passed in their place.
                    addScannedDevice(device, 0, null)
                }

                //接收本地蓝牙开关状态变化广播
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                }

                //接收发送配对请求广播后设备返回的配对结果
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val bondDevice: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

                    // 从 Intent 中提取之前的绑定状态（可选）
                    val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)

                    // 从 Intent 中提取当前的绑定状态
                    val currentBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)

                    // Only a device the user tapped on the ZG or FX path is stored in
                    // selectedDevice, so only its successful bond triggers initDevice; return
                    // skips the failure check below.
                    if (currentBondState == BluetoothDevice.BOND_BONDED) {
                        // 检查配对的设备是否为用户选择的设备
                        if (bondDevice?.address == selectedDevice?.address) {
                            // 连接设备
                            ChannelInstance.initDevice(bondDevice, activity, this@ScanBleDevicesFragment)
                            return
                        }
                    }

                    // BOND_NONE after a bond request means pairing did not complete, and the user
                    // is told by device name.
                    if (currentBondState == BluetoothDevice.BOND_NONE) {
                        HHTipUtils.getInstance().showToast(activity, "${bondDevice?.name}配对失败")
                    }
                }
            }
        }
    }

    @SuppressLint("MissingInflatedId")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化 SwipeRefreshLayout 和 RecyclerView
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh)!!
        recyclerView = view.findViewById(R.id.recyclerView)!!
        // Vertical list; the adapter is set a few lines down once it exists.
        recyclerView.layoutManager = LinearLayoutManager(context)

        // 初始化 Adapter
        swipeRefreshLayout.isRefreshing = false
        adapter = BleDeviceAdapter(devices)
        //设置RecyclerView的适配器
        recyclerView.adapter = adapter

        // 设置刷新监听器
        swipeRefreshLayout.setOnRefreshListener {
            // 启动刷新动画
            swipeRefreshLayout.isRefreshing = true
            // 执行刷新操作
            devices.clear()
            // The whole list was cleared, so a full refresh is needed rather than a per-item
            // removal.
            adapter.notifyDataSetChanged()
            startScanDevice()
            // The spinner is hidden after 1000 ms whether or not the scan has found anything;
            // scanning itself keeps running.
            handler.postDelayed({
                // 停止刷新动画
                swipeRefreshLayout.isRefreshing = false
            }, 1000)
        }

        adapter.itemClickListener = object : ItemClickListener {
            override fun onClickItem(v: View, position: Int) {
                // Scanning is stopped before any connection attempt, whichever branch below runs.
                stopScanDevice()
                // position indexes straight into devices, the same list the adapter displays.
                val selectedDevice = devices[position]
                if (selectedDevice.type == BleDeviceType.ZG_BJ_BLE_01) {
                    this@ScanBleDevicesFragment.selectedDevice = selectedDevice
                    val device = selectedDevice.device
                    // An existing connection held by the same manager is dropped before the new
                    // device is handled.
                    if (BleZGManager.init.isConnected()) {
                        BleZGManager.init.disConnectBtDevice()
                    }
                    // Already bonded means connect at once; otherwise a bond request is sent and
                    // the receiver's ACTION_BOND_STATE_CHANGED branch continues once pairing
                    // finishes.
                    if (device!!.bondState == BluetoothDevice.BOND_BONDED) {
                        ChannelInstance.initDevice(device, activity, this@ScanBleDevicesFragment)
                    } else {
                        // Non-bonded device, initiate a bond request
                        val isSuccess = device.createBond()
                        // createBond only reports whether the request was started; the pairing
                        // outcome arrives later as a broadcast.
                        if (isSuccess) {
                            HHTipUtils.getInstance().showToast(activity, "配对请求成功发送")
                        } else {
                            HHTipUtils.getInstance().showToast(activity, "配对请求发送失败，请重试！")
                        }
                    }
                } else if (selectedDevice.type == BleDeviceType.FX_YL_BLE_01) {
                    this@ScanBleDevicesFragment.selectedDevice = selectedDevice
                    val device = selectedDevice.device
                    if (BleFXYLManager.init.isConnected()) {
                        BleFXYLManager.init.disConnectBtDevice()
                    }
                    if (device!!.bondState == BluetoothDevice.BOND_BONDED) {
                        ChannelInstance.initDevice(device, activity, this@ScanBleDevicesFragment)
                    } else {
                        // Non-bonded device, initiate a bond request
                        val isSuccess = device.createBond()
                        if (isSuccess) {
                            HHTipUtils.getInstance().showToast(activity, "配对请求成功发送")
                        } else {
                            HHTipUtils.getInstance().showToast(activity, "配对请求发送失败，请重试！")
                        }
                    }
                } else {
                    // Cleared so that later bond broadcasts cannot match this device and call
                    // initDevice; this path connects over GATT instead.
                    this@ScanBleDevicesFragment.selectedDevice = null
                    HHTipUtils.getInstance().showProgressDialog(requireActivity(), "正在连接...", false)
                    if (Ble2Manager.init.isConnect) {
                        Ble2Manager.init.disconnect()
                    }
                    // The type is stored on Ble2Manager before connecting, ahead of the
                    // connectGatt call.
                    Ble2Manager.mBleDeviceType = selectedDevice.type
                    // connectGatt suspends, so it runs in a coroutine of this page
                    RxLifeScope(this@ScanBleDevicesFragment).launch { Ble2Manager.init.connectGatt(
                        selectedDevice.device,
                        requireActivity().applicationContext,
                        false,
                        false
                    ) { available, msg ->
                        // 确保Fragment仍然附加到Activity
                        if (!isDetached && !isRemoving && isAdded) {
                            // The callback can arrive after the user has left the page, so both
                            // the fragment and its activity are checked before any UI work.
                            val activity = activity
                            // 确保Activity状态有效，避免在已销毁的Activity上操作
                            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                                // The connectGatt callback is not assumed to be on the main
                                // thread, so dialog and toast work is posted to the main-looper
                                // handler.
                                handler.post {
                                    HHTipUtils.getInstance().dismissProgressDialog()
                                    // A non-null first callback value counts as success and closes
                                    // the activity with RESULT_OK; null keeps the page open for
                                    // another try.
                                    if (available != null) {
                                        HHTipUtils.getInstance().showToast(activity, "连接成功")
                                        // 结束Activity
                                        this@ScanBleDevicesFragment.activity?.setResult(Activity.RESULT_OK)
                                        this@ScanBleDevicesFragment.activity?.finish()
                                    } else {
                                        HHTipUtils.getInstance().showToast(activity, "连接失败，请重试")
                                    }
                                }
                            }
                        }
                    } }
                }
            }
        }

        // 检查设备是否支持低功耗蓝牙
        if (!activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            HHTipUtils.getInstance().showToast(activity, "本机不支持低功耗蓝牙！")
            activity?.finish()
            // Returning here skips the permission request, receiver registration and scan, leaving
            // receiverRegistered false.
            return
        }
        // 请求蓝牙和定位权限
        requestPermissions(
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN
            ),
            100
        )

        // 获取本地蓝牙适配器
        val bluetoothManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Falls back to getDefaultAdapter when the system service gives no adapter.
        bluetoothAdapter = bluetoothManager?.adapter
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }

        // 注册广播接收器
        val intentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Together with the constructor this filter covers three actions; the receiver above
        // handles each of them.
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context?.registerReceiver(bluetoothReceiver, intentFilter)
        // Set only after registration so onDestroy unregisters only what was registered.
        receiverRegistered = true

        // 检查蓝牙是否开启
        if (bluetoothAdapter?.isEnabled == false) {
            // Adapter present but off: the user is asked to enable it, and onActivityResult with
            // request code 1 starts the scan. If the adapter is null, isEnabled == false is not
            // true, so startScanDevice is called and does nothing.
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 1)
        } else {
            startScanDevice()
        }
    }

    /**
     * Continues the enable request from onViewCreated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Code 1 is the enable request: OK starts scanning, cancel finishes the activity, and
            // any other result code is ignored.
            1 -> when (resultCode) {
                Activity.RESULT_OK -> startScanDevice()
                Activity.RESULT_CANCELED -> {
                    HHTipUtils.getInstance().showToast(activity?.applicationContext, "没有蓝牙权限")
                    activity?.finish()
                }
            }
        }
    }

    @SuppressLint("MissingPermission", "NotifyDataSetChanged")
    @Synchronized
    fun addScannedDevice(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        try {
            // 检查Fragment是否附加到Activity，避免在Fragment已销毁时操作
            if (isDetached || isRemoving || !isAdded) {
                return
            }

            // Devices with an empty name or address are never listed.
            if (device == null || device.name.isNullOrEmpty() || device.address.isNullOrEmpty()) {
                return
            }

            // 检查设备是否已经在列表中
            if (devices.any { it.address == device.address }) {
                // The first sighting of an address wins; later sightings with a different rssi or
                // record do not update the entry.
                return
            }

            // 确定设备类型
            val bleDeviceBean = BleDeviceBean(device.name, device.address, rssi, BleDeviceType.DK309, device)
            // Upper-casing lets the fixed patterns below match however the helper cases its hex.
            val scanRecordHex = BytesUtils.bytesToHexString(scanRecord).uppercase(Locale.ROOT)
            LogUtils.i("扫描到设备scanRecordHex：${device.name} ${device.address} $scanRecordHex")

            // 根据 scanRecord 中的数据和设备名确定设备类型
            bleDeviceBean.type = when {
                // Order matters: record patterns win over the name. With no pattern in the record,
                // a name "A308X" has no "NFC", starts with "A308" and gives ZG_BJ_BLE_01; "STX"
                // gives FX_YL_BLE_01; "Foo" gives BLE_UNKNOWN; "NFC-A308" contains "NFC" and falls
                // to DK309.
                scanRecordHex.contains("AA08BC") -> BleDeviceType.CSHT_BLE_02
                scanRecordHex.contains("017F5450") -> BleDeviceType.DK309
                !device.name.contains("NFC") -> when {
                    device.name.startsWith("A308") -> BleDeviceType.ZG_BJ_BLE_01
                    device.name.startsWith("ST") -> BleDeviceType.FX_YL_BLE_01
                    else -> BleDeviceType.BLE_UNKNOWN
                }

                else -> BleDeviceType.DK309
            }

            // 将设备添加到列表中
            devices.add(bleDeviceBean)
            // The new entry is last, so its index is size - 1, e.g. 3 after the fourth add.
            adapter.notifyItemInserted(devices.size - 1)
        } catch (e: Exception) {
            // 捕获可能导致应用崩溃的异常，防止崩溃发生
        }
    }

    @SuppressLint("MissingPermission")
    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        // LE results share the same path as discovery results, now with real rssi and record data.
        addScannedDevice(device, rssi, scanRecord)
    }

    /**
     * Code 100 matches the permission request in onViewCreated.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The scan waits for the user's answer to the request in onViewCreated
        if (requestCode == 100 && bluetoothAdapter?.isEnabled == true) startScanDevice()
    }

    /** Scanning needs BLUETOOTH_SCAN from Android 12 on, and the location before. */
    private fun scanPermitted() = ContextCompat.checkSelfPermission(requireContext(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Called from onViewCreated, onActivityResult, onRequestPermissionsResult and pull-to-refresh;
     * a repeat call simply asks the adapter to start again.
     */
    @SuppressLint("MissingPermission")
    fun startScanDevice() {
        // Nothing scans until the user permits it; onRequestPermissionsResult starts it then.
        if (!scanPermitted()) return
        bluetoothAdapter?.let { bluetoothAdapter ->
            if (!bluetoothAdapter.isEnabled) {
                // When the adapter is off it both calls enable() and opens the system enable
                // screen; no scan starts in this call.
                bluetoothAdapter.enable()
                context?.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } else {
                // Runs classic discovery, reported through ACTION_FOUND to the receiver, and LE
                // scanning, reported through onLeScan, at the same time.
                bluetoothAdapter.startDiscovery()
                bluetoothAdapter.startLeScan(this)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScanDevice() {
        // Without the permission no scan runs, and stopping one would throw
        if (!scanPermitted()) return
        bluetoothAdapter?.let { bluetoothAdapter ->
            bluetoothAdapter.cancelDiscovery()
            // Stops both scan kinds that startScanDevice started.
            bluetoothAdapter.stopLeScan(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout must contain swipe_refresh and recyclerView, which onViewCreated looks up.
        return inflater.inflate(R.layout.ble_recycleview, container, false)
    }

    /**
     * Cleans up in this order: the receiver if registered, pending handler work, scanning, and any
     * open progress dialog; RESULT_OK is set even when no device was connected.
     */
    override fun onDestroy() {
        if (receiverRegistered) context?.unregisterReceiver(bluetoothReceiver)
        handler.removeCallbacksAndMessages(null)
        stopScanDevice()
        HHTipUtils.getInstance().dismissProgressDialog()
        activity?.setResult(Activity.RESULT_OK)
        super.onDestroy()
    }

    /**
     * Listener callback for the initDevice path: closes the progress dialog and finishes the
     * activity with RESULT_OK.
     */
    override fun connected() {
        HHTipUtils.getInstance().dismissProgressDialog()
        HHTipUtils.getInstance().showToast(activity, "连接成功")
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    /**
     * Shows a non-cancelable progress dialog until connected or onDisconnect dismisses it.
     */
    override fun connecting() {
        HHTipUtils.getInstance().showProgressDialog(activity, "正在连接...", false)
    }

    /**
     * Dismisses the dialog and reports failure; the page stays open so the user can pick a device
     * again.
     */
    override fun onDisconnect() {
        HHTipUtils.getInstance().dismissProgressDialog()
        HHTipUtils.getInstance().showToast(activity, "连接失败")
    }
}
