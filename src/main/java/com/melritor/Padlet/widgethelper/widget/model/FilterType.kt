/*
 * Strings sent as the filter query parameter when fetching walls.
 */
package com.melritor.padlet.widgethelper.widget.model

enum class FilterType(val value: String) {
    FAVORITES("favorites"),
    RECENTS("combined_recents")
}
