package com.dorrarex.pos

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the device modules with React Native: "DeviceInfo" and, beside it, "Kiosk".
 */
class DeviceInfoPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DeviceInfoModule(reactContext), KioskModule(reactContext))
}
