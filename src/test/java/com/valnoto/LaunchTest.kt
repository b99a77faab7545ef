/*
 * Checks that the manifest's launcher path yields MainApplication and a React root view hosting
 * the ValnoTo component.
 */
package com.valnoto

import android.view.ViewGroup
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test
  fun launchesMainActivityFromTheManifest() {
    val activity = launch()
    assertTrue(activity.application is MainApplication)
    // The cast fails unless the content view's first child is a ReactRootView.
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    assertEquals("ValnoTo", root.jsModuleName)
    // The app label must equal the JS component name.
    assertEquals("ValnoTo", activity.getString(R.string.app_name))
  }
}
