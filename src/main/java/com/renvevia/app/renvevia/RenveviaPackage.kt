package com.renvevia.app.renvevia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * What the React Native host calls to get the app's native module.
 */
class RenveviaPackage : ReactPackage {
  /**
   * The tests take this list with single() and cast it, so adding a module here breaks them.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(RenveviaModule(reactContext))
}
