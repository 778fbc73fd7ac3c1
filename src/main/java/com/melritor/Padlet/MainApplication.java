/*
 * Application entry point that builds the React Native host and starts native setup. The host is
 * wrapped for Expo lifecycle hooks and runs Hermes with developer support and the new architecture
 * turned off. It loads its JS bundle from the path CodePush reports. onCreate initialises SoLoader
 * first, then passes the instance manager to the Flipper hook, then notifies Expo, and
 * configuration changes are forwarded to Expo as well.
 */
package com.melritor.Padlet;

import android.app.Application;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.BV.LinearGradient.LinearGradientPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;
import com.melritor.RNAppIndex.RNAppIndexPackage;
import com.melritor.RNSecureStorage.PadletSecureStoragePackage;
import com.melritor.RNSendIntent.RNSendIntentPackage;
import com.melritor.RNUtils.RNUtilsPackage;
import com.melritor.RNWebView.PadletWebViewPackage;
import com.melritor.splashimage.SplashImagePackage;

import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ReactNativeHostWrapper;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * These three fields are public so that code holding this instance, which is handed to
   * PadletWebViewPackage, can set and read them; nothing in this file touches them.
   */
  public ValueCallback<Uri[]> filePathCallback;
  public String mCameraPhotoPath;
  public ValueCallback<Uri> uploadMessage;

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHostWrapper(
          this,
          new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // Starts from the autolinked package list and appends the local packages. The WebView
          // package gets MainApplication.this because inside this anonymous host, this refers to
          // the host.
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new LinearGradientPackage());
          packages.add(new RNAppIndexPackage());
          packages.add(new PadletWebViewPackage(MainApplication.this));
          packages.add(new RNSendIntentPackage());
          packages.add(new RNUtilsPackage());
          packages.add(new PadletSecureStoragePackage());
          packages.add(new SplashImagePackage());
          
          return packages;
        }

        @Override
        public String getJSBundleFile() {

          // CodePush returns the path of the latest installed update bundle, or the one shipped
          // with the app if there is none.
          return CodePush.getJSBundleFile();

        }

        @Override
          protected Boolean isHermesEnabled() { return Boolean.TRUE; }

        @Override
          protected String getJSMainModuleName() {
            return ".expo/.virtual-metro-entry";
          }
        
        @Override
          protected boolean isNewArchEnabled() {
            return false;
          }
      });

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, false);
    // Calling getReactInstanceManager here creates the manager at startup if it does not exist
    // yet, which needs SoLoader to be initialised already.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

    ApplicationLifecycleDispatcher.onApplicationCreate(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig);
  }
}
