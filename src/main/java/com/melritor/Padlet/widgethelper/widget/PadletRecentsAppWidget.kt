/*
 * Supplies the recents widget's content. Each provideGlance call builds a WidgetAPI from the given
 * context, then composes RecentsWidgetContent inside the Glance theme, with the fetched walls held
 * in remembered state.
 *
 * Draws the recents widget body in the same way as the favorites one. A first-composition refresh
 * is followed by a two-by-two grid for a non-empty list, a no-activity notice for an empty list,
 * or a tappable greeting for null that starts the app's main activity. Since the widget's state
 * begins as null, the greeting shows until the first refresh assigns a list.
 */
package com.melritor.padlet.widgethelper.widget

import android.content.ComponentName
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
import androidx.glance.LocalContext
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

import com.melritor.padlet.widgethelper.widget.ui.emptyComponent
import com.melritor.padlet.widgethelper.widget.ui.wallsGrid

@Composable
fun RecentsWidgetContent(
    walls: List<Wall>? = null,
    onRefresh: suspend () -> Unit
) {
    val context = LocalContext.current

    // Trigger the refresh when the composable is first invoked
    LaunchedEffect(null) {
        // Because the key never changes, this call is not repeated when the list it sets triggers
        // recomposition.
        onRefresh()
    }

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .cornerRadius(android.R.dimen.system_app_widget_background_radius)
            .background(GlanceTheme.colors.background),
    ) {
        // Null is tested before emptiness, so an empty result and no result lead to different
        // messages.
        walls?.let {
            if (it.isNotEmpty()) {
                wallsGrid(
                    walls = it,
                    noOfRows = 2,
                    noOfColumns = 2
                )
            } else {
                emptyComponent(
                    title = "No recent padlet activity.",
                    subtitle = "Your recent padlets will appear here.",
                    modifier = GlanceModifier
                        .padding(16.dp)
                )
            }
        } ?: emptyComponent(
                title = "Howdy, Stranger!",
                subtitle = "Please tap here to log in with the app.",
                modifier = GlanceModifier
                    .padding(16.dp)
                    .clickable(
                        actionStartActivity(
                            ComponentName(context.packageName, "com.melritor.Padlet.MainActivity")
                        )
                    )
            )
    }
}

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
