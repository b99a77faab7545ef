// Stand-in for SoLoader under Robolectric, which leaves nativeLibraryDir null: setting up the
// loader does nothing, and loading a library fails, since React Native's native libraries cannot
// load on a JVM.
package com.valnoto.stubs

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, exoPackage: Boolean) {}

    @JvmStatic @Implementation
    fun loadLibrary(shortName: String): Boolean = throw UnsatisfiedLinkError("lib$shortName.so cannot load on a JVM")
  }
}
