/*
 * Connects the favorites Glance widget to app-widget broadcasts by supplying a
 * PadletFavoritesAppWidget instance.
 */
package com.melritor.padlet.widgethelper.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PadletFavoritesAppWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = PadletFavoritesAppWidget()
}
