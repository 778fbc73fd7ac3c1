/*
 * The camera preview's Compose content: the texture view that createView makes, clipped to the
 * corner radius, with the Snap attribution in the aligned corner while it is visible. The
 * attribution's art is missing: a plain dark badge stands in for it.
 */
package com.melritor.padlet.camera

import android.content.Context
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun CameraPreviewContent(
    cornerRadius: Float,
    alignment: SnapAttributionAlignment,
    visible: Boolean,
    createView: (Context) -> TextureView,
) {
    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(cornerRadius.dp))) {
        AndroidView(factory = createView, modifier = Modifier.fillMaxSize())

        if (visible) {
            val corner = when (alignment) {
                SnapAttributionAlignment.TOP_START -> Alignment.TopStart
                SnapAttributionAlignment.TOP_END -> Alignment.TopEnd
                SnapAttributionAlignment.BOTTOM_START -> Alignment.BottomStart
                SnapAttributionAlignment.BOTTOM_END -> Alignment.BottomEnd
            }
            Box(
                Modifier
                    .align(corner)
                    .padding(8.dp)
                    .size(width = 64.dp, height = 20.dp)
                    .background(Color.DarkGray, RoundedCornerShape(10.dp))
            )
        }
    }
}
