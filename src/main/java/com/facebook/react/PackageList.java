package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages of this build's native libraries, which React Native's autolinking generates in a
 * Gradle build: React Native's main package and Expo's modules package.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new ExpoModulesPackage()
    ));
  }
}
