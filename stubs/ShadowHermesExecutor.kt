// Stand-in for the Hermes engine's library load under Robolectric: libhermes cannot load on a JVM,
// so loading it does nothing, and React Native can pick Hermes as its JS engine.
package com.valnoto.stubs

import com.facebook.hermes.reactexecutor.HermesExecutor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = HermesExecutor::class, isInAndroidSdk = false)
class ShadowHermesExecutor {
  companion object {
    /**
     * Unlike HermesExecutor, loads no native library.
     */
    @JvmStatic @Implementation fun loadLibrary() {}
  }
}
