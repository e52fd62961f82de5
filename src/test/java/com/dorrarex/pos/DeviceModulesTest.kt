/*
 * Tests the DeviceInfo and Kiosk modules through the React host. DeviceInfo builds a hardware ID
 * from ANDROID_ID, manufacturer and model. Kiosk mode uses lock task, or immersive system UI flags
 * when startLockTask throws a SecurityException.
 */
package com.dorrarex.pos

import android.app.Activity
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest : AppTestBase() {
    /** A device whose policy refuses lock task. */
    @Implements(Activity::class)
    class LockTaskRefused : ShadowActivity() {
        @Implementation
        override fun startLockTask() {
            throw SecurityException("lock task refused")
        }
    }

    /**
     * The three flags expected together when lock task is refused; the masks below ignore any
     * other visibility bits.
     */
    private val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN

    @Test
    fun hardwareIdJoinsAndroidIdMakerAndModel() {
        ShadowBuild.setManufacturer("ZCS")
        ShadowBuild.setModel("Z91")
        startMainActivity()
        val device = module<DeviceInfoModule>("DeviceInfo")
        // With no ANDROID_ID set, the ID is just maker and model joined by a colon.
        assertEquals("ZCS:Z91", call { device.getHardwareDeviceId(it) }.value)

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        // Once ANDROID_ID is a1b2 it leads the ID: a1b2:ZCS:Z91.
        assertEquals("a1b2:ZCS:Z91", call { device.getHardwareDeviceId(it) }.value)
    }

    @Test
    fun kioskModeEntersAndLeavesLockTask() {
        val kiosk = module<KioskModule>("Kiosk")
        // The module is reachable before any activity exists, but setKioskMode then rejects with
        // NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", call { kiosk.setKioskMode(true, it) }.code)

        val activity = startMainActivity()
        assertEquals(true, call { kiosk.setKioskMode(true, it) }.value)
        assertTrue(shadowOf(activity).isLockTask)
        assertEquals(true, call { kiosk.setKioskMode(false, it) }.value)
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    @Config(shadows = [LockTaskRefused::class])
    fun refusedLockTaskFallsBackToImmersiveFlagsThatDisablingClears() {
        val decor = startMainActivity().window.decorView
        val kiosk = module<KioskModule>("Kiosk")
        assertEquals(true, call { kiosk.setKioskMode(true, it) }.value)
        // Masked with the three flags: all of them are set while enabled, and none are left after
        // disabling.
        assertEquals(immersive, decor.systemUiVisibility and immersive)
        assertEquals(true, call { kiosk.setKioskMode(false, it) }.value)
        assertEquals(0, decor.systemUiVisibility and immersive)
    }
}
