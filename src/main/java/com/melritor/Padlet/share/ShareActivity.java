package com.melritor.Padlet.share;

import com.facebook.react.ReactActivity;

/**
 * A separate activity for the share flow. It renders its own JS root rather than the main app's
 * root.
 */
public class ShareActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // Must match the name registered on the JS side. A mismatch fails at launch.
    return "PadletShareExtension";
  }

}
