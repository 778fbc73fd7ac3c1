/*
 * Each value prefixes a field with a minus, matching the descending order in each name.
 */
package com.melritor.Padlet.widget.model

enum class SortType(val value: String) {
    UPDATED_AT_DESC("-updated_at"),
    LAST_PRESENTED_AT_DESC("-last_present_at")
}
