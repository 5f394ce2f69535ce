/*
 * Drives the BLE scan page inside Robolectric. setUp gives each test a phone with LE support,
 * Bluetooth on and the scan permissions granted, then hosts the page in a bare FragmentActivity.
 * found() feeds scan results straight into the callbacks the page registered with the shadow
 * adapter and lays out the list so its rows exist. A test then taps a row and pumps the main
 * looper until the toast that ends the attempt appears. tearDown drops both the ChannelInstance
 * link and the Ble2Manager connection, so a board connected in one test is not still connected in
 * the next.
 */
package com.vallerex.local.ble.pages

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import ble.device.list.BleDeviceAdapter
import boards.CcFrameBoard
import boards.IdCardBoard
import com.vallerex.R
import com.vallerex.bean.BleDeviceBean
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.ble.BleBoards
import com.vallerex.local.ble.abt.ChannelInstance
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanBleDevicesFragmentTest {

    /**
     * Robolectric's default adapter, whose shadow records every LE scan callback registered on it;
     * found() and scansOnlyOnceTheUserLetsIt both read that record.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same three permissions are granted in setUp and revoked in scansOnlyOnceTheUserLetsIt.
     */
    private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        // LE support and the enabled state are set before the page opens, because
        // aPhoneWithoutBleClosesThePage shows that a page created without LE finishes its host.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        // The user has let the app scan and connect before
        shadowOf(app).grantPermissions(*permissions)
        // Opened last, so the page is created with the feature, the adapter and the permissions
        // already in place; this is the page that found() feeds.
        activity = open(ScanBleDevicesFragment())
    }

    /** Nothing in the tree hosts the page: a plain activity does here. */
    private fun open(page: ScanBleDevicesFragment): FragmentActivity {
        // setup() takes the activity through create, start and resume, so the fragment added next
        // comes up in a resumed host.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow runs the transaction synchronously, so the page's views and its scan
        // registration exist by the time open returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return host
    }

    @After
    fun tearDown() {
        // A test may leave a board connected through either manager, so both are dropped to start
        // the next test disconnected.
        ChannelInstance.disConnectBtDevice()
        Ble2Manager.init.disconnect()
    }

    /** The boards answer the page's LE scan; the rows it then shows, laid out. */
    private fun found(vararg devices: BluetoothDevice): List<View> {
        // Each callback the adapter holds receives each device, with RSSI -60 and an empty scan
        // record, so the list gains rows in the order the devices are passed.
        shadowOf(adapter).leScanCallbacks.forEach { scan -> devices.forEach { scan.onLeScan(it, -60, byteArrayOf()) } }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // RecyclerView creates its child views only during layout; measuring at exactly 480x800
        // and laying out turns the rows into children that can be read and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun waitForToast() {
        // Polls for up to 10 seconds. Each pass runs the main looper's queued tasks, where the
        // toast is posted, then sleeps 10 ms. On timeout it returns quietly, and the next
        // assertion fails on a null toast text.
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun listsTheBoardsFoundAndConnectsToTheOneTapped() {
        // One IdCardBoard answers for both devices: the first device reaches it through a
        // CcFrameBoard, the second calls it directly, and the tap lands on the first.
        val board = IdCardBoard(null, null, byteArrayOf(1, 2, 3, 4, 5, 6))
        val rows = found(
            BleBoards.device("00:11:22:33:44:01", "ST-01", CcFrameBoard(board::answer)::answer),
            BleBoards.device("00:11:22:33:44:02", "NFC-02", board::answer)
        )
        // Rows keep scan order, so the first device passed to found() is row 0.
        assertEquals(listOf("ST-01", "NFC-02"), rows.map { it.findViewById<TextView>(R.id.tv_ble_name)!!.text.toString() })
        assertEquals("00:11:22:33:44:02", rows[1].findViewById<TextView>(R.id.tv_ble_address)!!.text.toString())

        rows[0].findViewById<View>(R.id.ll_layout)!!.performClick()
        waitForToast()
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast())
        assertTrue(ChannelInstance.isConnected())
        // Besides the success toast and the open channel, a connect must also finish the host
        // activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aBoardConnectedOverGattEndsThePageWithOk() {
        val rows = found(BleBoards.device("00:11:22:33:44:04", "NFC-04", IdCardBoard(null, null, byteArrayOf(1, 2, 3, 4, 5, 6))::answer))

        rows[0].findViewById<View>(R.id.ll_layout)!!.performClick()
        waitForToast()
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // A connect must leave RESULT_OK as the host's result code, on top of finishing it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun showsWhenTheBoardTappedDoesNotAnswer() {
        // A null answer function gives a device that appears in the scan but never responds once
        // connected to.
        val rows = found(BleBoards.device("00:11:22:33:44:03", "NFC-03", null))

        rows[0].findViewById<View>(R.id.ll_layout)!!.performClick()
        waitForToast()
        assertEquals("连接失败，请重试", ShadowToast.getTextOfLatestToast())
        // After the failure toast, Ble2Manager must be disconnected and the page must still be
        // open.
        assertFalse(Ble2Manager.init.isConnect)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aBoardFoundGoesThroughJavaSerialization() {
        found(BleBoards.device("00:11:22:33:44:04", "NFC-04", null))
        // The adapter's list must hold exactly one bean for the one device found; single() also
        // fails if the scan result were added twice.
        val bean = (activity.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter as BleDeviceAdapter).devices.single()

        // Writing the bean with ObjectOutputStream and reading it back checks that the bean and
        // the BluetoothDevice it holds are both serializable; the address compared below comes
        // from that device.
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(bean) } }
        val copy = ObjectInputStream(bytes.toByteArray().inputStream()).readObject() as BleDeviceBean
        assertEquals("NFC-04", copy.name)
        assertEquals("00:11:22:33:44:04", copy.device.address)
    }

    @Test
    fun scansOnlyOnceTheUserLetsIt() {
        // With the permissions revoked, a second page in a new host must not register for
        // scanning. The check is on this page object because setUp's page is already registered.
        shadowOf(app).denyPermissions(*permissions)
        val page = ScanBleDevicesFragment()
        val host = open(page)
        assertFalse(shadowOf(adapter).leScanCallbacks.contains(page))

        // The page's own request is answered with exactly the permissions it asked for, granted
        // both on the app and in the results array, as the system would after the user allows
        // them.
        val request = shadowOf(host).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Only after the grant does this page appear among the adapter's LE scan callbacks.
        assertTrue(shadowOf(adapter).leScanCallbacks.contains(page))
    }

    @Test
    fun aPhoneWithoutBleClosesThePage() {
        // LE support is switched off after setUp's page already exists, so only the page added
        // below sees it missing.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, ScanBleDevicesFragment()).commitNow()
        assertTrue(controller.get().isFinishing)

        // The finished activity is taken on through pause, stop and destroy to complete its
        // lifecycle.
        controller.pause().stop().destroy()
    }
}
