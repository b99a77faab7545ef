package com.valnoto

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      // nativeModule searches packages in this order, and NetworkTesterPackage supplies
      // NetworkTesterNative.
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), NetworkTesterPackage())

      /** No dev server runs beside the app, so developer support stays off. */
      override fun getUseDeveloperSupport(): Boolean = false

      /** Hermes is React Native's JS engine, so the host does not try JSC first. */
      override val isHermesEnabled: Boolean = true
    }
}
