/*
 * Registers the camera kit bridge with React Native. It supplies three native modules, each built
 * with the application context, and one preview view manager.
 */
package com.belrorix.camerakit.reactnative

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class CameraKitReactNativePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            CameraImageProcessorModule(reactContext),
            CameraKitEventEmitter(reactContext),
            CameraKitContextModule(reactContext)
        )
    }

    /**
     * Each call builds a new CameraPreviewManager. React Native reads this list to expose the
     * preview as a native UI component.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<out View?, out ReactShadowNode<*>?>> {
        return listOf(CameraPreviewManager())
    }
}
