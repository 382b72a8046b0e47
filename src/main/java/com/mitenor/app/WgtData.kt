package com.mitenor.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Widget data model decoded from the cached widget payload. Missing optional
 * fields fall back to defaults.
 */
data class WgtData(
    val fetchedAt: String,
    val timezone: String,
    val userColor: String,
    val displayName: String,
    val events: List<WgtEvent>,
    val pendingFriendRequestCount: Int,
    val friendEventCount: Int,
    val upcomingBirthdays: List<WgtBirthday>
) {
    /** First event in the list. Null when events list is empty. */
    val nextEvent: WgtEvent?
        get() = events.firstOrNull()

    companion object {
        /**
         * Load the cached payload. Returns null when nothing is cached or the
         * payload cannot be parsed.
         */
        fun load(context: Context): WgtData? {
            val json = WidgetCache.read(context) ?: return null
            return fromJson(json)
        }

        /**
         * Parse a JSON string into a [WgtData]. Returns null when decoding
         * fails. Missing optional fields fall back to defaults.
         */
        fun fromJson(json: String): WgtData? {
            // One bad entry, such as an event missing id, title, start or end, or a birthday
            // missing displayName, discards the whole payload rather than skipping that entry.
            return try {
                val obj = JSONObject(json)

                // A missing events array is treated as empty, so nextEvent becomes null.
                val eventsArr = obj.optJSONArray("events") ?: JSONArray()
                val events = (0 until eventsArr.length()).map { i ->
                    val e = eventsArr.getJSONObject(i)
                    // An empty, absent or JSON null location becomes null. A missing calendarColor
                    // falls back to the default indigo.
                    WgtEvent(
                        id            = e.getString("id"),
                        title         = e.getString("title"),
                        start         = e.getString("start"),
                        end           = e.getString("end"),
                        allDay        = e.optBoolean("allDay", false),
                        calendarColor = e.optString("calendarColor", "#6366f1"),
                        location      = if (e.isNull("location")) null else e.optString("location").ifEmpty { null }
                    )
                }

                // A missing birthdays array is treated as empty.
                val birthdaysArr = obj.optJSONArray("upcomingBirthdays") ?: JSONArray()
                val birthdays = (0 until birthdaysArr.length()).map { i ->
                    val b = birthdaysArr.getJSONObject(i)
                    WgtBirthday(
                        displayName = b.getString("displayName"),
                        daysUntil   = b.optInt("daysUntil", 0),
                        color       = b.optString("color", "#6366f1")
                    )
                }

                // Top-level fields are all optional. timezone defaults to "UTC", and fetchedAt and
                // displayName default to empty strings.
                WgtData(
                    fetchedAt                = obj.optString("fetchedAt", ""),
                    timezone                 = obj.optString("timezone", "UTC"),
                    userColor                = obj.optString("userColor", "#403fd1"),
                    displayName              = obj.optString("displayName", ""),
                    events                   = events,
                    pendingFriendRequestCount = obj.optInt("pendingFriendRequestCount", 0),
                    friendEventCount          = obj.optInt("friendEventCount", 0),
                    upcomingBirthdays         = birthdays
                )
            } catch (e: Exception) {
                // Catches JSONException and any other Exception, so callers only ever see null.
                null
            }
        }
    }
}
