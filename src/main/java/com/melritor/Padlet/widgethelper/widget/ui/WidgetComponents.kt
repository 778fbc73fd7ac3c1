/*
 * Renders padlet walls as Glance app-widget content. WallsGrid cuts the wall list down to a fixed
 * number of cells and lays them out with WallCard, while EmptyComponent shows centred placeholder
 * text instead. Each WallCard opens its wall's public URL in this app when tapped, loads its
 * background bitmap asynchronously and draws the title and description over it.
 */
package com.melritor.padlet.widgethelper.widget.ui

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.melritor.padlet.widgethelper.widget.model.Wall
import com.melritor.padlet.widgethelper.widget.util.toWallUri
import com.melritor.padlet.widgethelper.widget.util.wallTextColor

@Composable
private fun WallCard(wall: Wall, modifier: GlanceModifier = GlanceModifier) {
    val context = LocalContext.current
    // setPackage keeps the view intent inside this app rather than letting any app that handles
    // the URI receive it.
    val openWallIntent = Intent(Intent.ACTION_VIEW).apply {
        this.data = toWallUri(wall.data.links.publicURL)
        setPackage(context.packageName)
    }
    Box(
        modifier = modifier
            .padding(4.dp)
            .cornerRadius(android.R.dimen.system_app_widget_inner_radius)
            .clickable(actionStartActivity(openWallIntent))
    ) {
        // Keying remember on the image URL resets the bitmap to null when the URL changes, so the
        // old background is not shown while the new one loads.
        val bitmapState = remember(wall.data.background.image) { mutableStateOf<Bitmap?>(null) }
        // Loads the background image again whenever its URL changes.
        LaunchedEffect(wall.data.background.image) {
            bitmapState.value = wallImageLoader(context, wall.data.background.image)
        }
        val loadedBitmap = bitmapState.value
        // Until loading finishes, or if the loader returns null, the card shows only text inside
        // the rounded box.
        if (loadedBitmap != null) {
            Image(
                provider = ImageProvider(loadedBitmap),
                contentDescription = wall.data.description,
                modifier = GlanceModifier
                    .fillMaxSize()
                    .cornerRadius(android.R.dimen.system_app_widget_inner_radius),
                contentScale = ContentScale.Crop
            )
        }

        // This comes after the image, so the Box stacks the text on top of it.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(start = 12.dp, top = 8.dp)
        ) {
            Text(
                text = wall.data.info.title,
                style = TextStyle(
                    color = wallTextColor(wall),
                    fontSize = 10.sp
                )
            )
            Text(
                text = wall.data.description,
                maxLines = 2,
                style = TextStyle(
                    color = wallTextColor(wall),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

@Composable
fun WallsGrid(
    walls: List<Wall>,
    columns: Int,
    rows: Int,
    modifier: GlanceModifier = GlanceModifier,
) {
    // Walls beyond the grid's capacity are dropped. For example, columns 2 and rows 3 with 7 walls
    // keeps the first 6.
    val cells = walls.take(columns * rows)
    Row(
        modifier = modifier
            .fillMaxSize()
            .padding(4.dp)
    ) {
        // chunked needs a positive rows value. Each chunk of rows walls becomes one vertical
        // Column, and the Columns sit side by side in the Row. Six walls with columns 2 and rows 3
        // give two Columns of three cards each. Five walls give chunks of 3 and 2, and the short
        // Column's cards share its full height. An empty list draws an empty Row.
        cells.chunked(rows).forEach { rowWalls ->
            Column(
                modifier = GlanceModifier.fillMaxSize().defaultWeight()
            ) {
                // defaultWeight splits the Column's height equally among its cards.
                rowWalls.forEach { wall ->
                    WallCard(
                        wall = wall,
                        modifier = GlanceModifier.fillMaxSize().defaultWeight()
                    )
                }
            }
        }
    }
}

@Composable
fun EmptyComponent(headerText: String, subtitleText: String, modifier: GlanceModifier = GlanceModifier) {
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = headerText,
            style = TextStyle(
                color = GlanceTheme.colors.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            ),
        )
        // Fixed gap between the header and the subtitle.
        Spacer(GlanceModifier.height(8.dp))
        Text(
            text = subtitleText,
            style = TextStyle(
                color = GlanceTheme.colors.onSurface,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            ),
        )
    }
}
