/*
 * Sets up the app process. It builds a React Native host whose package list adds the web view
 * package, and it exposes that host along with a ReactHost built from it. It also keeps a registry
 * of activity classes that LaunchActivity queries. onCreate runs in a fixed order: Koin with the
 * app and feature modules, then Sentry, then SoLoader, then the lifecycle dispatcher, which also
 * receives configuration changes.
 */
package com.melritor.Padlet

import android.app.Application
import android.content.res.Configuration
import appmodules.AppModules
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import com.melritor.RNAppIndex.RNAppIndexPackage
import com.melritor.RNSendIntent.RNSendIntentPackage
import com.melritor.RNUtils.RNUtilsPackage
import com.melritor.RNSecureStorage.PadletSecureStoragePackage
import com.melritor.RNWebView.WebViewPackage
import com.melritor.padlet.mediapicker.MediaPickerPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import featuremodules.FeatureModules
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin

class MainApplication : Application(), ReactApplication {

  /**
   * Each class appears at most once, because addActivityClass checks membership before adding.
   */
  private val activityClasses = ArrayList<Class<*>>()

  /**
   * reactNativeHost is this wrapper, not the inner DefaultReactNativeHost it receives.
   */
  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
      this,
      object : DefaultReactNativeHost(this) {
        override fun getPackages() =
          PackageList(this).packages.also {
              packages ->
              packages.add(WebViewPackage())
              packages.add(RNAppIndexPackage())
              packages.add(RNSendIntentPackage())
              packages.add(PadletSecureStoragePackage())
              packages.add(MediaPickerPackage())
              packages.add(RNUtilsPackage())
          }

        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

        override fun getUseDeveloperSupport(): Boolean = false


        override val isHermesEnabled: Boolean = true

        override val isNewArchEnabled: Boolean = false
      }
  )

  /**
   * Derives the ReactHost from the same wrapped host that reactNativeHost holds.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  fun addActivityClass(cls: Class<*>) {
    if (!activityClasses.contains(cls)) {
      activityClasses.add(cls)
    }
  }

  fun hasActivityClass(cls: Class<*>)= activityClasses.contains(cls)

  fun removeActivityClass(cls: Class<*>) {
    if (activityClasses.contains(cls)) {
      activityClasses.remove(cls)
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // The dispatcher is notified only after Koin, Sentry and native libraries are initialized.
    initializeKoin()
    initializeSentry()
    SoLoader.init(this, false)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  private fun initializeKoin() {
    startKoin {
      configureKoin(this@MainApplication, this)
    }
  }

  private fun configureKoin(application: MainApplication, koinApplication: KoinApplication) {
    val applicationContext = application.applicationContext
    // The Android context is registered before the modules are loaded.
    koinApplication.androidContext(applicationContext)
    koinApplication.modules(
      AppModules.appModule(),
      FeatureModules.featureModule()
    )
  }

  private fun initializeSentry() {
    SentryAndroid.init(this) { configureSentry(it) }
  }

  private fun configureSentry(options: SentryAndroidOptions) {
    options.apply {
      dsn = "https://examplePublicKey@o0.ingest.sentry.io/0"
      setAttachViewHierarchy(true)
      setEnableTimeToFullDisplayTracing(true)
      // With both sample rates at 0.0, no traces or profiles are sampled, while view-hierarchy
      // attachment and breadcrumbs stay enabled.
      tracesSampleRate = 0.0
      enableAllAutoBreadcrumbs(true)
      isEnableUserInteractionTracing = false
      profilesSampleRate = 0.0
    }
  }
}
