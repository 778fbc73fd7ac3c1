/*
 * Strings sent as the sort query parameter; a leading minus marks descending order.
 */
package com.melritor.padlet.widgethelper.widget.model

enum class SortType(val value: String) {
    UPDATED_AT_DESC("-updated_at"),
    LAST_PRESENTED_AT_DESC("-last_present_at")
}
