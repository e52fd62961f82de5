/*
 * Gives React Native a single native module, a SilentPrintModule bound to the application context
 * it is created with.
 */
package com.dorrarex.pos

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the "SilentPrint" module with React Native.
 */
class SilentPrintPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(SilentPrintModule(reactContext))
}
