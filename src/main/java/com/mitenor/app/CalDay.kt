/*
 * Holds a day number, current-month and today flags, and event color strings, with value equality
 * and copy from the data class.
 */
package com.mitenor.app

data class CalDay(
    val dayOfMonth: Int,
    val isCurrentMonth: Boolean,
    val isToday: Boolean,
    val eventColors: List<String>,
)
