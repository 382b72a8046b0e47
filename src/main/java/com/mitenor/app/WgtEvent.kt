/*
 * Immutable event record whose location is the only nullable field.
 */
package com.mitenor.app

data class WgtEvent(
    val id: String,
    val title: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val calendarColor: String,
    val location: String?
)
