package com.valnoto

import android.app.Activity
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does: MainApplication from the manifest, then its launcher activity. */
fun launch(): Activity {
  val app = RuntimeEnvironment.getApplication()
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val activity = Class.forName(intent.component!!.className) as Class<Activity>
  return Robolectric.buildActivity(activity, intent).setup().get()
}

/** What the README runs: `start` launches the app and prints what is on screen. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun start() {
    val activity = launch()
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    val host = (activity.application as ReactApplication).reactNativeHost
    println("${activity.javaClass.name} is up in ${activity.application.javaClass.name}")
    println("content view: ${root.javaClass.name}, hosting the component \"${root.jsModuleName}\"")
    println("registered packages: " + host.reactInstanceManager.packages.joinToString { it.javaClass.name })
  }
}
