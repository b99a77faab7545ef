package com.valnoto

import android.app.Activity
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does: MainApplication from the manifest, then its launcher activity. */
fun launch(): Activity {
  // Robolectric builds this application from the manifest, so it is MainApplication here.
  val app = RuntimeEnvironment.getApplication()
  // Throws if the manifest names no launcher activity for this package.
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val activity = Class.forName(intent.component!!.className) as Class<Activity>
  // setup() takes the activity through create, start and resume, so its content view exists on
  // return.
  return Robolectric.buildActivity(activity, intent).setup().get()
}

/**
 * Takes a native module by name from the running app's React host packages, as React Native's
 * module registry does: a TurboReactPackage is asked for the modules it lists, another package
 * hands over all of its modules.
 */
fun nativeModule(activity: Activity, name: String): NativeModule {
  // The modules are built on this new context, apart from any instance the host's React instance
  // may hold.
  val context = ReactApplicationContext(activity.application)
  val host = (activity.application as ReactApplication).reactNativeHost
  // Packages are searched in getPackages order, and the first match wins; firstNotNullOf throws if
  // no package yields the name.
  return host.reactInstanceManager.packages.firstNotNullOf { p ->
    if (p is TurboReactPackage) p.takeIf { name in it.reactModuleInfoProvider.reactModuleInfos }?.getModule(name, context)
    else p.createNativeModules(context).find { it.name == name }
  }
}

/**
 * Calls a @ReactMethod by name with a promise, as the bridge does for a JS call, and returns how
 * the promise settled: "resolve" with its value, or "reject" with its code and message.
 */
fun call(module: NativeModule, method: String, vararg args: Any?): Pair<String, Any?> {
  val settled = CompletableFuture<Pair<String, Any?>>()
  // Every Promise method lands here, and only the first call settles the future. Resolve keeps its
  // value; other methods keep their first two arguments, as code and message.
  val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, a ->
    settled.complete(m.name to if (m.name == "resolve") a[0] else a.take(2))
  }
  // single throws unless exactly one @ReactMethod has this name, and the promise is passed as the
  // last argument.
  module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    .invoke(module, *args, promise)
  // Waits for a module that settles on another thread, and throws TimeoutException after a minute.
  return settled.get(1, TimeUnit.MINUTES)
}

/**
 * What the README runs: `start` launches the app and prints what is on screen; `calls` does the
 * JS side's part, calling NetworkTesterNative's jobs on -Dhost, -Dport, -Durl, -Dmethod and -Dtimeout.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun start() {
    val activity = launch()
    // The cast fails unless the first child of the content view is the React root.
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    val host = (activity.application as ReactApplication).reactNativeHost
    println("${activity.javaClass.name} is up in ${activity.application.javaClass.name}")
    println("content view: ${root.javaClass.name}, hosting the component \"${root.jsModuleName}\"")
    println("registered packages: " + host.reactInstanceManager.packages.joinToString { it.javaClass.name })
  }

  @Test
  fun calls() {
    val module = nativeModule(launch(), "NetworkTesterNative")
    System.getProperty("host")?.let { host ->
      println("performDnsLookup: " + call(module, "performDnsLookup", host))
      // With -Dport unset the port is null, and the timeout defaults to 0.
      val options = JavaOnlyMap.of("host", host, "port", Integer.getInteger("port"), "timeout", Integer.getInteger("timeout", 0))
      println("performTcpPing: " + call(module, "performTcpPing", options))
    }
    System.getProperty("url")?.let { url ->
      val options = JavaOnlyMap.of("url", url, "method", System.getProperty("method"), "timeout", Integer.getInteger("timeout", 0))
      println("performHttpRequest: " + call(module, "performHttpRequest", options))
    }
  }
}
