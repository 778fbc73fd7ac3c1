/*
 * Renders a home-screen widget of recent walls with Glance. provideGlance creates a WidgetAPI from
 * the context before composing, so the refresh callback can use it. The composable keeps the wall
 * list as state that starts at null. A one-time effect runs the callback, which fetches walls and
 * writes them back, and that triggers recomposition. RecentsWidgetContent then shows one of three
 * views based on that state.
 */
package com.melritor.Padlet.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import com.melritor.Padlet.MainActivity
import com.melritor.Padlet.widget.model.Wall
import com.melritor.Padlet.widget.ui.EmptyComponent
import com.melritor.Padlet.widget.ui.WallsGrid
import com.melritor.padlet.widgethelper.widget.WidgetAPI

@Composable
fun RecentsWidgetContent(walls: List<Wall>? = null, onRefresh: suspend () -> Unit) {
    // The constant null key runs this once when the content enters composition, so updating walls
    // does not start another fetch.
    LaunchedEffect(null) {
        onRefresh()
    }

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .cornerRadius(android.R.dimen.system_app_widget_background_radius)
            .background(GlanceTheme.colors.background)
    ) {
        // Null means there is no result yet, or fetchWalls returned null. It shows a login prompt
        // that opens MainActivity when tapped.
        if (walls == null) {
            EmptyComponent(
                "Howdy, Stranger!",
                "Please tap here to log in with the app.",
                GlanceModifier
                    .padding(16.dp)
                    .clickable(
                        actionStartActivity<MainActivity>(
                            actionParametersOf()
                        )
                    )
            )
        } else if (walls.isEmpty()) {
            EmptyComponent(
                "No recent padlet activity.",
                "Your recent padlets will appear here.",
                GlanceModifier.padding(16.dp)
            )
        } else {
            WallsGrid(walls, 2, 2)
        }
    }
}

class PadletRecentsAppWidget : GlanceAppWidget() {
    /**
     * Assigned in provideGlance before provideContent. Only the refresh callback reads it, so that
     * callback must not run earlier.
     */
    private lateinit var widgetApi: WidgetAPI

    @Composable private fun RecentsWidget() = run {
        // Starts as null, so the login prompt shows until the first fetch returns a list.
        var walls by remember { mutableStateOf<List<Wall>?>(null) }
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
