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

/**
 * Renders the favorites widget: null walls means the login prompt, an empty list means no
 * bookmarks, otherwise a two by two grid of walls.
 */
@Composable
fun FavoritesWidgetContent(walls: List<Wall>? = null, onRefresh: suspend () -> Unit) {
    // A constant key runs onRefresh once when the composition starts and does not restart it on
    // recomposition, so new walls do not fetch again.
    LaunchedEffect(null) {
        onRefresh()
    }

    // The system widget corner radius keeps the rounded background in line with the launcher's
    // other widgets.
    Column(modifier = GlanceModifier.fillMaxSize().appWidgetBackground().cornerRadius(android.R.dimen.system_app_widget_background_radius).background(GlanceTheme.colors.background)) {
        // No wall list at all: the user has to log in through the app first
        if (walls == null) {
            EmptyComponent(
                title = "Howdy, Stranger!",
                subtitle = "Please tap here to log in with the app.",
                modifier = GlanceModifier.padding(16.dp).clickable(
                    actionStartActivity<MainActivity>(
                        actionParametersOf()
                    )
                )
            )
        } else {
            // An empty list is a separate case from null, so a logged-in user with no bookmarks
            // does not see the login prompt.
            if (walls.isNotEmpty()) {
                // At most four walls fit in a grid of two columns and two rows.
                WallsGrid(walls, columns = 2, rows = 2)
            } else {
                EmptyComponent(
                    title = "You haven't bookmarked any padlets yet.",
                    subtitle = "Your bookmarked padlets will appear here.",
                    modifier = GlanceModifier.padding(16.dp)
                )
            }
        }
    }
}

class PadletFavoritesAppWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val widgetApi = WidgetAPI(context)
        provideContent  {
            GlanceTheme {
                // Starts as null, so the login prompt shows until the first fetch assigns a list.
                var walls by remember { mutableStateOf<List<Wall>?>(null) }
                // Assigning the fetched list to the remembered state makes the content recompose
                // with it.
                FavoritesWidgetContent(walls) { walls = widgetApi.fetchBookmarkedWalls() }
            }
        }
    }
}
