/*
 * Renders the wall content of a Glance app widget. WallsGrid lays out a list of walls as a grid
 * filled column by column, and each wall becomes a card. A card opens the wall's app link when
 * tapped and draws its background image beneath the builder name and title. Background bitmaps
 * load asynchronously, so a card first shows only its text. EmptyComponent shows a centred header
 * and subtitle instead of the grid.
 */
package com.melritor.Padlet.widget.ui

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.melritor.Padlet.widget.model.Wall
import com.melritor.Padlet.widget.util.getImageBitmap
import com.melritor.Padlet.widget.util.luminanceForegroundColorProvider
import com.melritor.Padlet.widget.util.toUriWithWWWPrefix

@Composable
internal fun WallsGrid(
    walls: List<Wall>,
    rows: Int,
    columns: Int,
    modifier: GlanceModifier = GlanceModifier,
) {
    // At most rows * columns walls are kept, and these are split into columns of `rows` cards. For
    // example, rows = 2, columns = 3 and 7 walls gives 6 walls in three columns of two. Fewer
    // walls give fewer columns, which defaultWeight stretches across the full width. `rows` must
    // be positive, because chunked rejects a size of zero or less.
    Row(
        modifier = modifier
            .fillMaxSize()
            .padding(4.dp),
    ) {
        // Each chunk of `rows` walls becomes one column of the grid
        walls
            .take(rows * columns)
            .chunked(rows)
            .forEach { colWalls ->
                Column(
                    modifier = GlanceModifier.fillMaxSize().defaultWeight(),
                ) {
                    // Every card in a column has the same weight, so the cards share the column's
                    // height equally. A shorter last column therefore has taller cards.
                    colWalls.forEach { wall ->
                        WallCard(
                            wall = wall,
                            modifier = GlanceModifier.fillMaxSize().defaultWeight(),
                        )
                    }
                }
            }
    }
}

@Composable
private fun WallCard(wall: Wall, modifier: GlanceModifier = GlanceModifier) {
    val context = LocalContext.current

    // Tapping anywhere on the card box fires this view intent for the wall's app link, after the
    // link has gone through toUriWithWWWPrefix.
    val intent = Intent(Intent.ACTION_VIEW).apply {
        data = wall.attributes.links.app.toUriWithWWWPrefix()
    }

    Box(
        modifier = modifier
            .padding(4.dp)
            .cornerRadius(android.R.dimen.system_app_widget_inner_radius)
            .clickable(actionStartActivity(intent)),
    ) {
        val imageUrl = wall.attributes.background.url
        // Keying remember on the URL resets the bitmap to null whenever the URL changes, so the
        // previous wall's image never lingers. LaunchedEffect with the same key then starts a new
        // load.
        var bitmap by remember(imageUrl) { mutableStateOf<Bitmap?>(null) }

        LaunchedEffect(imageUrl) {
            // If loading throws, the bitmap stays null and the card shows only its text.
            bitmap = try {
                context.getImageBitmap(imageUrl)
            } catch (e: Exception) {
                null
            }
        }

        // The image is emitted before the text column inside the Box, so the text is drawn on top
        // of it. Crop makes the image fill the rounded card.
        bitmap?.let {
            Image(
                provider = ImageProvider(it),
                contentDescription = wall.attributes.title,
                modifier = GlanceModifier
                    .fillMaxSize()
                    .cornerRadius(android.R.dimen.system_app_widget_inner_radius),
                contentScale = ContentScale.Crop,
            )
        }

        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(start = 12.dp, top = 8.dp),
        ) {
            // Both text lines get their colour from luminanceForegroundColorProvider on the same
            // wall, which keeps the name and the title in one colour.
            Text(
                text = wall.attributes.builder.displayName,
                style = TextStyle(
                    color = wall.luminanceForegroundColorProvider(),
                    fontSize = 10.sp,
                ),
            )
            Text(
                text = wall.attributes.title,
                style = TextStyle(
                    color = wall.luminanceForegroundColorProvider(),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 2,
            )
        }
    }
}

@Composable
internal fun EmptyComponent(
    headerText: String,
    subtitleText: String,
    modifier: GlanceModifier = GlanceModifier,
) {
    // Both texts are centred on both axes of the available space, with an 8 dp gap between them.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = headerText,
            style = TextStyle(
                color = GlanceTheme.colors.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Spacer(modifier = GlanceModifier.size(8.dp))

        Text(
            text = subtitleText,
            style = TextStyle(
                color = GlanceTheme.colors.onBackground,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            ),
        )
    }
}
