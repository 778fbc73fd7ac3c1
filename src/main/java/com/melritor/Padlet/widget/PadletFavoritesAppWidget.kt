/*
 * Shows the user's favorite walls, sorted by most recently updated, in a home-screen widget.
 * provideGlance first builds the WidgetAPI and then supplies the composable tree. FavoritesWidget
 * keeps the wall list as state and hands FavoritesWidgetContent a refresh lambda that fetches the
 * walls. FavoritesWidgetContent runs that lambda once, then shows a login prompt, a grid or an
 * empty message depending on the list.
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
import com.melritor.Padlet.widget.model.FilterType
import com.melritor.Padlet.widget.model.SortType
import com.melritor.Padlet.widget.model.Wall
import com.melritor.Padlet.widget.ui.EmptyComponent
import com.melritor.Padlet.widget.ui.WallsGrid
import com.melritor.padlet.widgethelper.widget.WidgetAPI

@Composable
fun FavoritesWidgetContent(walls: List<Wall>? = null, onRefresh: suspend () -> Unit) {
    // The key is a constant, so the refresh starts once when the content enters composition and is
    // not restarted when later recompositions change walls.
    LaunchedEffect(null) {
        onRefresh()
    }

    Column(modifier = GlanceModifier.fillMaxSize().appWidgetBackground().cornerRadius(android.R.dimen.system_app_widget_background_radius).background(GlanceTheme.colors.background)) {
        // No wall list at all: the user has to log in through the app first
        if (walls == null) {
            EmptyComponent(
                headerText = "Howdy, Stranger!",
                subtitleText = "Please tap here to log in with the app.",
                modifier = GlanceModifier.padding(16.dp).clickable(
                    actionStartActivity<MainActivity>(
                        actionParametersOf()
                    )
                )
            )
        } else {
            if (walls.isNotEmpty()) {
                WallsGrid(walls, columns = 2, rows = 2)
            } else {
                EmptyComponent(
                    headerText = "You haven't bookmarked any padlets yet.",
                    subtitleText = "Your bookmarked padlets will appear here.",
                    modifier = GlanceModifier.padding(16.dp)
                )
            }
        }
    }
}

class PadletFavoritesAppWidget : GlanceAppWidget() {

    /**
     * This is read only inside the refresh lambda, so it must be assigned in provideGlance before
     * any content composes, or access throws UninitializedPropertyAccessException.
     */
    private lateinit var widgetApi: WidgetAPI

    @Composable
    fun FavoritesWidget() {
        // The state starts as null, so the login prompt is also what shows until the first fetch
        // finishes. Assigning the fetched list triggers a recomposition with the new value.
        var walls by remember { mutableStateOf<List<Wall>?>(null) }

        FavoritesWidgetContent(
            walls = walls,
            onRefresh = {
                walls = widgetApi.fetchWalls(
                    filterBy = FilterType.FAVORITES,
                    sortBy = SortType.UPDATED_AT_DESC,
                )
            }
        )
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // This runs before provideContent so that widgetApi is ready when the LaunchedEffect calls
        // onRefresh.
        widgetApi = WidgetAPI(context)
        provideContent {
            GlanceTheme {
                FavoritesWidget()
            }
        }
    }
}
