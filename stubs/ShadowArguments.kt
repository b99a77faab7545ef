// Stand-in for React Native's Arguments under Robolectric: its maps and arrays are JNI-backed and
// cannot load on a JVM, so they are handed on to react-android's own pure-Java JavaOnlyMap and
// JavaOnlyArray.
package com.valnoto.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
  companion object {
    /**
     * Real Arguments returns a WritableNativeMap here.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun fromList(list: List<*>): WritableArray = JavaOnlyArray.from(list)
  }
}
