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
import com.melritor.Padlet.widget.model.FilterType
import com.melritor.Padlet.widget.model.SortType
import com.melritor.Padlet.widget.model.Wall

class PadletFavoritesAppWidget : GlanceAppWidget() {

    /**
     * Assigned in provideGlance before provideContent, so the reload callback only runs after it
     * is set; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var widgetApi: WidgetAPI

    @Composable
    fun FavoritesWidget() {
        // Null means no walls fetched yet; the list survives recomposition but starts null again
        // each time the composition is recreated.
        var walls by remember { mutableStateOf<List<Wall>?>(null) }

        FavoritesWidgetContent(
            walls = walls,
            onReload = {
                walls = widgetApi.fetchWalls(
                    filterType = FilterType.FAVORITES,
                    sortType = SortType.UPDATED_AT_DESC,
                )
            }
        )
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Rebuilt on every provideGlance call so the API uses the current context.
        widgetApi = WidgetAPI(context)
        provideContent {
            GlanceTheme {
                FavoritesWidget()
            }
        }
    }
}
