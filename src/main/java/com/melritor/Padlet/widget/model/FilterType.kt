/*
 * Names two filter choices, each carrying the string kept in its value property.
 */
package com.melritor.Padlet.widget.model

enum class FilterType(val value: String) {
    FAVORITES("favorites"),
    RECENTS("combined_recents");
}
