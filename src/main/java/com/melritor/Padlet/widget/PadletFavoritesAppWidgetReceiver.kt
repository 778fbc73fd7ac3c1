/*
 * Glance receiver that gives the system a PadletFavoritesAppWidget to render.
 */
package com.melritor.Padlet.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PadletFavoritesAppWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = PadletFavoritesAppWidget()
}
