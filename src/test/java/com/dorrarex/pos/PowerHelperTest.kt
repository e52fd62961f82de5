/*
 * Exercises PowerHelper's file helpers against a temp file, then its model-based serial port
 * lookup, switching Build.MODEL through ShadowBuild.
 */
package com.dorrarex.pos

import com.zcs.sdk.util.PowerHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PowerHelperTest {
    @Test
    fun powerHelperWritesAndReadsNodesAndLooksPortsUpByModel() {
        val node = File.createTempFile("printerpd", null).apply { deleteOnExit() }
        // writeIntValue writes the bare number, without a newline.
        assertTrue(PowerHelper.writeIntValue(node.path, 255))
        assertEquals("255", node.readText())
        node.appendText("\n") // a sysfs node reads back with the kernel's newline
        val value = IntArray(1)
        // With true the call reads: value starts at 0 and comes back 255, despite the trailing
        // newline.
        assertTrue(PowerHelper.readOrWriteSysFile(node.path, true, value))
        assertEquals(255, value[0])

        val port = arrayOfNulls<String>(1)
        ShadowBuild.setModel("Z91")
        // On Z91 both calls return 1; on Z71M the lookup returns 0 and fills the first port slot.
        assertEquals(1, PowerHelper.enableUart1Power())
        assertEquals(1, PowerHelper.getFirstTtyPort(port))
        ShadowBuild.setModel("Z71M")
        assertEquals(0, PowerHelper.getFirstTtyPort(port))
        assertEquals("/dev/ttyMT0", port[0])
    }
}
