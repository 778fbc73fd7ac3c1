/*
 * Android app-widget receiver that hands each widget update to a PadletRecentsAppWidget Glance
 * instance.
 */
package com.melritor.padlet.widgethelper.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PadletRecentsAppWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = PadletRecentsAppWidget()
}
