/*
 * Holds one birthday entry: a name, days remaining and a color.
 */
package com.mitenor.app

data class WgtBirthday(
    val displayName: String,
    val daysUntil: Int,
    val color: String
)
