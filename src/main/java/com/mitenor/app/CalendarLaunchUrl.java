/*
 * Turns calendar intent data into URLs on the app's own origin that open the web calendar. Each
 * builder keeps only the scheme, host and port of `target`. `insert` and `subscribe` put their
 * parameters in a `#mitenor-launch:` fragment. `atTime` builds a `/app/calendar` URL whose
 * fragment holds a formatted date. `trustedView` passes through only same-origin URLs under a few
 * route prefixes. `date` produces UTC ISO-8601 strings, `append` adds URL-encoded, length-capped
 * parameters, and every public method returns null rather than throwing when a URL cannot be
 * parsed or built.
 */
package com.mitenor.app;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

final class CalendarLaunchUrl {
    /**
     * Caps are counted in UTF-16 chars. A longer title, description or location is cut to its cap
     * by `append`, and `insert` then adds `truncated=1`.
     */
    private static final int TITLE_LIMIT = 2048;
    private static final int DESCRIPTION_LIMIT = 65536;
    private static final int LOCATION_LIMIT = 4096;

    private CalendarLaunchUrl() {}

    /**
     * Null or empty values add nothing. A cut that would end on a high surrogate drops that char
     * too, so half of a surrogate pair is never encoded. For example, with limit 2048 and a high
     * surrogate at index 2047, only 2047 chars are kept. Every parameter, the first included, is
     * prefixed with '&'.
     */
    private static void append(StringBuilder fragment, String name, String value, int limit) {
        if (value == null || value.isEmpty()) return;
        int end = Math.min(value.length(), limit);
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        fragment
            .append('&')
            .append(name)
            .append('=')
            .append(encode(value.substring(0, end)));
    }

    /**
     * The multi-argument `URI` constructor quotes the fragment, and `toASCIIString` escapes any
     * non-ASCII. An out-of-range date throws inside `try`, so the result is null.
     */
    public static String atTime(String target, long startMs) {
        try {
            URI origin = URI.create(target);
            return new URI(
                origin.getScheme(),
                null,
                origin.getHost(),
                origin.getPort(),
                "/app/calendar",
                null,
                "mitenor-launch:date=" + date(startMs, false)
            ).toASCIIString();
        } catch (Exception invalidTarget) {
            return null;
        }
    }

    /**
     * The Gregorian change is moved to the earliest instant so old dates use proleptic Gregorian
     * rules, not Julian ones.
     */
    private static String date(long millis, boolean allDay) {
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        GregorianCalendar calendar = new GregorianCalendar(timezone, Locale.ROOT);
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        calendar.setTimeInMillis(millis);
        // Rejects BC dates and years above 9999, keeping the year at four digits.
        if (calendar.get(Calendar.ERA) != GregorianCalendar.AD || calendar.get(Calendar.YEAR) > 9999) {
            throw new IllegalArgumentException("Calendar date is outside the interoperable year range");
        }

        // Examples: 1700000000000 gives "2023-11-14T22:13:20Z", and 1700000000123 gives
        // "2023-11-14T22:13:20.123Z". For an all-day event only "2023-11-14" is kept.
        String pattern = allDay
            ? "yyyy-MM-dd"
            : millis % 1000L == 0L
                ? "yyyy-MM-dd'T'HH:mm:ss'Z'"
                : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ROOT);
        // The formatter gets the same proleptic UTC calendar, so its output agrees with the range
        // check above.
        formatter.setCalendar(calendar);
        formatter.setTimeZone(timezone);
        return formatter.format(new Date(millis));
    }

    private static String encode(String value) {
        try {
            // Form encoding: a space becomes '+', and ':' in dates becomes "%3A".
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 is a charset every Java platform must support, so this cannot be reached.
            throw new AssertionError(impossible);
        }
    }

    /**
     * Parameter order is title, description, location, start, end, allDay, truncated. `start` or
     * `end` outside year 1..9999 makes the whole result null, because `date` throws inside `try`.
     */
    public static String insert(
        String target,
        String title,
        Long startMs,
        Long endMs,
        boolean allDay,
        String description,
        String location
    ) {
        try {
            URI origin = URI.create(target);
            String base = new URI(
                origin.getScheme(),
                null,
                origin.getHost(),
                origin.getPort(),
                null,
                null,
                null
            ).toString();
            // The fragment begins "compose=1", and each appended parameter follows with '&'.
            StringBuilder url = new StringBuilder(base + "/app/calendar#mitenor-launch:compose=1");
            append(url, "title", title, TITLE_LIMIT);
            append(url, "description", description, DESCRIPTION_LIMIT);
            append(url, "location", location, LOCATION_LIMIT);

            if (startMs != null) {
                // A formatted date is at most 24 chars, so the cap of 40 never cuts it.
                append(url, "start", date(startMs, allDay), 40);
                // An end equal to or before the start is left out, as is an end given without a
                // start.
                if (endMs != null && endMs > startMs) {
                    append(url, "end", date(endMs, allDay), 40);
                }
            }

            if (allDay) url.append("&allDay=1");
            // Compares the original lengths, so the flag is set exactly when some value was cut.
            if (
                (title != null && title.length() > TITLE_LIMIT) ||
                (description != null && description.length() > DESCRIPTION_LIMIT) ||
                (location != null && location.length() > LOCATION_LIMIT)
            ) {
                url.append("&truncated=1");
            }
            return url.toString();
        } catch (Exception invalidTarget) {
            return null;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Accepts only a webcal URL with a host, no user info and at most 8192 chars. The whole feed
     * URL is then form-encoded into the fragment.
     */
    public static String subscribe(String target, String feedUrl) {
        try {
            URI origin = URI.create(target);
            URI feed = URI.create(feedUrl);
            if (
                !"webcal".equalsIgnoreCase(feed.getScheme()) ||
                feed.getHost() == null ||
                feed.getRawUserInfo() != null ||
                feedUrl.length() > 8192
            ) {
                return null;
            }
            String base = new URI(
                origin.getScheme(),
                null,
                origin.getHost(),
                origin.getPort(),
                null,
                null,
                null
            ).toString();
            return base + "/app/calendar#mitenor-launch:subscribe=" + encode(feedUrl);
        } catch (Exception invalidUrl) {
            return null;
        }
    }

    /**
     * A null or unparsable origin throws a RuntimeException, which is caught, so the result is
     * null. A source with no scheme fails the scheme comparison. The query and fragment of an
     * accepted URL are kept unchanged.
     */
    public static String trustedView(String source, String target) {
        try {
            URI origin = URI.create(target);
            if (source == null || source.length() > 65536) return null;
            // `normalize` folds inner dot segments, so "/app/x/../y" becomes "/app/y". A leading
            // "/../app" stays as it is and is rejected by the regex below.
            URI candidate = URI.create(source).normalize();
            String candidatePath = candidate.getPath();
            if (
                !origin.getScheme().equalsIgnoreCase(candidate.getScheme()) ||
                !origin.getHost().equalsIgnoreCase(candidate.getHost()) ||
                port(origin) != port(candidate) ||
                candidate.getRawUserInfo() != null ||
                candidatePath == null ||
                candidatePath.matches(".*(?:^|/)\\.{1,2}(?:/|$).*") ||
                candidatePath.contains("\\")
            ) {
                return null;
            }

            // "/app" must match exactly or be followed by '/', so "/application" is not routable.
            boolean routable = candidatePath.equals("/app") ||
                candidatePath.startsWith("/app/") ||
                candidatePath.startsWith("/rsvp/") ||
                candidatePath.startsWith("/c/") ||
                candidatePath.startsWith("/u/");
            if (!routable) return null;

            return candidate.toASCIIString();
        } catch (RuntimeException invalidUrl) {
            return null;
        }
    }
}
