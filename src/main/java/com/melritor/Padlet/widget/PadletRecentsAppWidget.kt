package com.melritor.Padlet.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.melritor.Padlet.widget.model.Wall

class PadletRecentsAppWidget : GlanceAppWidget() {
    /**
     * Assigned in provideGlance before provideContent, and read only by the composed content, so
     * it is set before any fetch runs.
     */
    private lateinit var widgetApi: WidgetAPI

    @Composable private fun RecentsWidget() = run {
        var walls by remember { mutableStateOf<List<Wall>?>(null) }
        // Null until fetchWalls returns. The fetched list is kept in remembered state and drives
        // recomposition.
        RecentsWidgetContent(walls) { walls = widgetApi.fetchWalls() }
    }
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        widgetApi = WidgetAPI(context)
        provideContent {
            GlanceTheme {
                RecentsWidget()
            }
        }
    }
}
