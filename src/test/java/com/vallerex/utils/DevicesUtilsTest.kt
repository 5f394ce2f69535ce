/*
 * Checks DevicesUtils. getDeviceId builds an id from the serial when one is set and from a hash
 * otherwise. It stores the id in SpManager and keeps returning the stored id afterwards, even if
 * the serial changes. getPhoneIMEI returns an empty string under Robolectric.
 */
package com.vallerex.utils

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DevicesUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun deviceIdComesFromTheSerialAndIsKept() {
        MmkvManager.init(context)
        // No serial, no vendor SDK and no OAID on this machine: a hash of the hardware fields
        SpManager.deviceId = ""
        val uid = DevicesUtils.getDeviceId(context)
        // The id is "uid" followed by 32 lowercase hex digits.
        assertTrue(uid, uid.matches(Regex("uid[0-9a-f]{32}")))

        SpManager.deviceId = ""
        ShadowBuild.setSerial("SN2024A")
        val id = DevicesUtils.getDeviceId(context)
        // With a serial set, the id is "10", then the serial, then 32 lowercase hex digits.
        assertTrue(id, id.matches(Regex("10SN2024A[0-9a-f]{32}")))

        // Kept: a later serial changes nothing
        ShadowBuild.setSerial("OTHER")
        assertEquals(id, DevicesUtils.getDeviceId(context))
        // The returned id is also the one stored in SpManager.
        assertEquals(id, SpManager.deviceId)
    }

    @Test
    fun phoneImeiIsEmptyWhereItMayNotBeRead() {
        assertEquals("", DevicesUtils.getPhoneIMEI(context))
    }
}
