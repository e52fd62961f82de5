/*
 * Hands React Native one native module, a CustomerDisplayModule built on the given application
 * context, so JavaScript can reach it by name.
 */
package com.dorrarex.pos

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the "CustomerDisplay" module with React Native.
 */
class CustomerDisplayPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CustomerDisplayModule(reactContext))
}
