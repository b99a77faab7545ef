/*
 * Supplies React Native with a single native module built on the given application context, and no
 * view managers.
 */
package com.valnoto

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands NetworkTesterModule (NetworkTesterNative) to React Native. */
class NetworkTesterPackage : ReactPackage {
  /**
   * Each call builds a fresh module on the context passed in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(NetworkTesterModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
