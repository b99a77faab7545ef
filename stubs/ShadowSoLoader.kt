// Stand-in for SoLoader under Robolectric: React Native's native libraries (Hermes and its JNI)
// cannot load on a JVM, so setting up the loader and loading a library do nothing.
package com.valnoto.stubs

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, exoPackage: Boolean) {}

    @JvmStatic @Implementation fun loadLibrary(shortName: String): Boolean = false
  }
}
