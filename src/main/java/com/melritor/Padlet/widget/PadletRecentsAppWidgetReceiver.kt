/*
 * Receives app widget broadcasts and lets Glance render them through the widget instance below.
 */
package com.melritor.Padlet.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PadletRecentsAppWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PadletRecentsAppWidget()
}
