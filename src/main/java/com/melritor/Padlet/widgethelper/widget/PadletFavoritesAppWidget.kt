/*
 * Draws the favorites widget body. On first composition it runs the supplied refresh callback,
 * then picks one of three layouts from the walls list it was given. A non-empty list fills a
 * two-by-two grid, and an empty list shows a bookmarks notice. A null list shows a greeting that
 * opens the app's main activity when tapped.
 */
package com.melritor.padlet.widgethelper.widget

import android.content.ComponentName

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding

import com.melritor.padlet.widgethelper.widget.ui.emptyComponent
import com.melritor.padlet.widgethelper.widget.ui.wallsGrid

@Composable
fun FavoritesWidgetContent(
    walls: List<Wall>? = null,
    onRefresh: suspend () -> Unit
) {
    // Read during composition because the null-list branch needs the package name to build the
    // activity component.
    val context = LocalContext.current

    // Trigger the refresh when the composable is first invoked
    LaunchedEffect(null) {
        onRefresh()
    }

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .cornerRadius(android.R.dimen.system_app_widget_background_radius)
            .background(GlanceTheme.colors.background),
    ) {

        // Null is tested before emptiness, so an empty list and a missing list give different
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
                    title = "You haven't bookmarked any padlets yet.",
                    subtitle = "Your bookmarked padlets will appear here.",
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
