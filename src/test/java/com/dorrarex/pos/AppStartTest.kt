/*
 * Boots the app under Robolectric and checks how it starts. The ZCS SDK becomes available only
 * once the main looper's clock passes four seconds. The React host then holds the four native
 * modules in a fixed order, bound to the resumed MainActivity. A separate test checks that on API
 * 30 a back press moves the task back rather than finishing.
 */
package com.dorrarex.pos

import android.os.Build
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {
    /** The README's start command: boots the app as a device would and prints it. */
    @Test
    fun appStartsWithItsModulesAndInitialisesTheZcsSdkFourSecondsLater() {
        val application = RuntimeEnvironment.getApplication()
        println("application: ${application.javaClass.name}")
        assertTrue(application is MainApplication)

        // 3.9 s of looper time is short of the delayed SDK init, so the SDK must still be
        // unavailable here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertFalse(ZcsSdkHolder.isAvailable())
        // The next 100 ms reaches the 4 s mark; idleUntil also lets other threads run, so the
        // check holds even if the init completes off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        idleUntil { ZcsSdkHolder.isAvailable() }
        println("ZcsSdkHolder available after 4 s: ${ZcsSdkHolder.isAvailable()}")

        val activity = startMainActivity()
        val context = app.reactHost.currentReactContext!!
        val names = context.nativeModules.map { it.name }
        println("modules in the host: $names")
        // The order is SilentPrint, then CustomerDisplay, then DeviceInfo with Kiosk right after
        // it.
        assertEquals(listOf("SilentPrint", "CustomerDisplay", "DeviceInfo", "Kiosk"), names)
        println("modules' current activity: ${context.currentActivity}")
        // The modules' current activity must be the very MainActivity that was started.
        assertSame(activity, context.currentActivity)
    }

    /** On API 30 a back press sends the task to the back instead of finishing. */
    @Test
    fun backPressOnApi30MovesTheTaskToTheBack() {
        val activity = startMainActivity()
        // SDK_INT is a static field, so it is set through reflection and put back to 35 in
        // finally, even if onBackPressed throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            activity.onBackPressed()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // Both must hold: the task moved to the back, and the activity is not finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }
}
