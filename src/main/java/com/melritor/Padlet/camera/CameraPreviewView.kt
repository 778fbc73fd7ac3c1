/*
 * Hosts a Compose tree that shows the camera preview in a TextureView, with rounded corners and an
 * attribution overlay. The texture view and the session can arrive in either order, and whichever
 * comes second calls initCameraSession. That call attaches the preview, subscribes this view to
 * lens changes and keeps both Closeable handles. Clearing the session, including on detach, closes
 * those handles.
 */
package com.melritor.padlet.camera

import android.annotation.SuppressLint
import android.content.Context
import android.view.TextureView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.belrorix.camerakit.lenses.LensesComponent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.io.Closeable

@SuppressLint("ViewConstructor")
class CameraPreviewView(
    context: Context,
    appContext: AppContext,
) : ExpoView(context, appContext), CameraSession.LensAppliedListener {
    /**
     * The [CameraSession] to be rendered on the [textureView]
     */
    var cameraSession: CameraSession? = null
        set(value) {
            // Assigned before attaching, because initCameraSession reads cameraSession rather than
            // taking the session as an argument.
            field = value

            if (value != null) {
                // If the texture view is not created yet, only the lens observer is added here;
                // the preview is attached later in createTextureView.
                initCameraSession(textureView)
            } else {
                cleanupCameraSession()
            }
        }

    /**
     * The corner radius of the preview view
     */
    var cornerRadius: Float by mutableFloatStateOf(0f)

    /**
     * Where the Snap attribution should appear.
     */
    var snapAttributionAlignment: SnapAttributionAlignment by mutableStateOf(
        SnapAttributionAlignment.TOP_END
    )

    /**
     * Whether the Snap attribution should be visible.
     * Will be controlled by the [LensAppliedListener] from the [CameraSession].
     */
    private var snapAttributionVisible: Boolean by mutableStateOf(false)

    /**
     * Cached reference to the [TextureView] for re-attaching the camera session when the
     * session is set after the initial layout.
     */
    private var textureView: TextureView? = null

    /** Cached reference to the camera session preview [Closeable]. */
    private var cameraSessionCloseable: Closeable? = null

    /** Cached reference to the snap attribution observer [Closeable]. */
    private var snapAttributionCloseable: Closeable? = null

    /**
     * The properties read below are Compose state, so changing them recomposes the content with
     * the new radius, alignment or visibility.
     */
    init {
        val composeView = ComposeView(context)

        composeView.setContent {
            CameraPreviewContent(
                cornerRadius = cornerRadius,
                alignment = snapAttributionAlignment,
                visible = snapAttributionVisible,
                createView = ::createTextureView,
            )
        }

        addView(composeView)
    }

    private fun createTextureView(context: Context): TextureView {
        return TextureView(context).apply {
            // Cached so that a session assigned later can attach to this same view.
            textureView = this

            // Initialize camera session with the new texture view
            initCameraSession(this)
        }
    }

    private fun cleanupCameraSession() {
        cameraSessionCloseable?.close()
        snapAttributionCloseable?.close()
    }

    private fun initCameraSession(view: TextureView?) {
        // Closing the earlier handle first keeps one preview attachment per view, even when both
        // the setter and createTextureView run.
        cameraSessionCloseable?.close()

        cameraSessionCloseable = if (view == null) {
            null
        } else {
            cameraSession?.addPreview(view)
        }

        snapAttributionCloseable?.close()
        snapAttributionCloseable = cameraSession?.addObserver(this)
    }

    override fun onDetachedFromWindow() {
        // Goes through the setter, so both the preview and observer handles are closed before
        // detaching.
        cameraSession = null
        super.onDetachedFromWindow()
    }

    override fun onLensApplied(lens: LensesComponent.Lens?) {
        // A null lens hides the attribution, and any applied lens shows it.
        snapAttributionVisible = lens != null
    }
}
