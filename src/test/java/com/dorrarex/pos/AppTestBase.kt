package com.dorrarex.pos

import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.zcs.sdk.DriverManager
import com.zcs.sdk.Printer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as it starts: MainApplication from the manifest, MainActivity resumed, modules reached
 * through the host by name as JavaScript reaches them. The ZCS stand-in is a present terminal
 * again before each test.
 */
abstract class AppTestBase {
    protected val app: MainApplication
        get() = RuntimeEnvironment.getApplication() as MainApplication
    protected val printer: Printer
        get() = DriverManager.getInstance().printer

    @Before
    fun resetTerminal() {
        DriverManager.terminalPresent = true
        ZcsSdkHolder.resetInit()
        printer.printedJobs.clear()
        DriverManager.getInstance().baseSysDevice.clearLcd()
    }

    @After
    fun hideCustomerDisplay() {
        CustomerDisplayHardware.hide {}
    }

    /** A plain phone: the ZCS terminal is not there, and the SDK init runs again. */
    protected fun takeTerminalAway() {
        DriverManager.terminalPresent = false
        ZcsSdkHolder.resetInit()
    }

    protected fun startMainActivity(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Suppress("UNCHECKED_CAST")
    protected fun <T> module(name: String): T =
        app.reactHost.currentReactContext!!.getNativeModule(name) as T

    /** Lets the main looper run, the fake clock move on and other threads work until [done]. */
    protected fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Calls a module method as JavaScript does and waits for its promise to settle. */
    protected fun call(method: (Promise) -> Unit): RecordingPromise =
        RecordingPromise().also {
            method(it)
            idleUntil { it.settled }
        }

    class RecordingPromise : Promise {
        @Volatile var settled = false
        @Volatile var value: Any? = null
        @Volatile var code: String? = null
        @Volatile var message: String? = null

        val map: JavaOnlyMap
            get() = value as? JavaOnlyMap ?: error("rejected $code: $message")

        override fun resolve(value: Any?) {
            this.value = value
            settled = true
        }

        override fun reject(code: String, message: String?) {
            this.code = code
            this.message = message
            settled = true
        }

        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    }
}
