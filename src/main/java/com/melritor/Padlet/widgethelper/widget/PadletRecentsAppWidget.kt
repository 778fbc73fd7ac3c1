/*
 * Supplies the recents widget's content. Each provideGlance call builds a WidgetAPI from the given
 * context, then composes RecentsWidgetContent inside the Glance theme, with the fetched walls held
 * in remembered state.
 */
package com.melritor.padlet.widgethelper.widget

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

class PadletRecentsAppWidget : GlanceAppWidget() {
    /**
     * Set at the start of provideGlance, before the content that reads it is composed.
     */
    private lateinit var widgetApi: WidgetAPI

    override suspend fun provideGlance(context: Context, id: GlanceId) {

        widgetApi = WidgetAPI(context)

        provideContent {
            GlanceTheme {
                RecentsWidget()
            }
        }
    }

    @Composable
    private fun RecentsWidget() {

        var walls by remember { mutableStateOf<List<Wall>?>(null) }
        // Assigning the state recomposes the content with the fetched list; until then it stays
        // null and the login prompt shows.
        val onRefresh: suspend () -> Unit = { walls = widgetApi.fetchWalls() }

        RecentsWidgetContent(walls = walls, onRefresh = onRefresh)
    }

}
