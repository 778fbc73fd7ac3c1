/*
 * Lists what Expo's module registry loads for this app: one package from quick actions, and eleven
 * module classes. Ten of those classes are the app's own, and the eleventh is quick actions'
 * module.
 */
package expo.modules;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.ModulesProvider;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/**
 * The app's Expo packages and modules, which Expo's autolinking generates in a Gradle build. Expo
 * loads this class by name.
 */
public class ExpoModulesPackageList implements ModulesProvider {
  /**
   * Static, so the list can be read without an instance; every call builds new package objects.
   */
  public static List<Package> getPackageList() {
    return Arrays.<Package>asList(
      new expo.modules.quickactions.QuickActionsPackage()
    );
  }

  @Override
  public List<Class<? extends Module>> getModulesList() {
    // Only classes are listed, so whoever reads this list instantiates the modules. Adding a
    // module means adding its class here.
    return Arrays.<Class<? extends Module>>asList(
      com.melritor.padlet.a11y.PadletA11YModule.class,
      com.melritor.padlet.camera.PadletCameraModule.class,
      com.melritor.padlet.appsupport.AppSupportModule.class,
      com.melritor.padlet.deviceinfo.DeviceInfoModule.class,
      com.melritor.padlet.linking.LinkingModule.class,
      com.melritor.padlet.preferences.PreferencesModule.class,
      com.melritor.padlet.shareextension.ShareExtensionModule.class,
      com.melritor.padlet.textmeasurement.TextMeasurementModule.class,
      com.melritor.padlet.uploader.PadletUploaderModule.class,
      com.melritor.padlet.videotrimming.VideoTrimmingModule.class,
      expo.modules.quickactions.ExpoQuickActionsModule.class
    );
  }
}
