package com.mitenor.app

import android.content.Intent
import android.graphics.Color

import d8.k0_2

import i2.o_2
import i2.w_2

import j.j3_2

import j3.i0_2

import kotlin.collections.CollectionsKt

import m2.g_2

import p.c0_2
import p.n_2

import v6.s_2

/**
 * Two widths by two heights, 146 and 220; the 220 here matches the cutoff used below to choose
 * between two and four birthdays.
 */
internal val FRIEND_SIZES: Set<n0.f_2> = setOf(
    n0.f_2(i0_2.d(146f, 146f)),
    n0.f_2(i0_2.d(220f, 146f)),
    n0.f_2(i0_2.d(146f, 220f)),
    n0.f_2(i0_2.d(220f, 220f))
)

internal fun FriendActivityContent(data: WgtData?, intent: Intent?, composer: n_2, changed: Int) {
    val composerImpl = composer as c0_2
    composerImpl.N(-298245193)
    // Wide widgets list up to four birthdays, narrow ones two
    val max = if (n0.f_2.a((composerImpl.h(b2.h_2.a) as n0.f_2).a).compareTo(220f) >= 0) 4 else 2

    // Day/night color pairs
    val DarkBg      = h2.b_2(i0_2.c(4294638332L), i0_2.c(4280032040L))
    val DarkText    = h2.b_2(i0_2.c(4279176730L), i0_2.c(4293980152L))
    val DarkSubtext = h2.b_2(i0_2.c(4285229184L), i0_2.c(4288387248L))
    val Blue        = n2.h_2(i0_2.c(4282400721L))
    val Red         = n2.h_2(i0_2.c(4293870660L))
    val Divider     = h2.b_2(i0_2.b(437194266), i0_2.b(451997688))

    val modifier = k0_2.q(k0_2.e(s_2.c(r3.f_2.v(b2.n_2.b), DarkBg), 20f), 12f)
    val action = d7.b_2.r(intent)

    r3.f_2.a(
        modifier.a(c2.b_2(action)),
        i2.b_2.b.f(),
        0,
        f5.a_2.p(composerImpl, -2068507647, column@{ _: i2.i_2, columnComposer: n_2, _: Int ->
            f5.a_2.d("Friends", null, g_2(DarkText, n0.h_2(s_2.k(14)), m2.b_2(), 120), 1, columnComposer, 3078, 2)
            f5.a_2.c(r3.f_2.I(b2.n_2.b, 6f), columnComposer, 0, 0)
            s_2.a(s_2.c(r3.f_2.I(r3.f_2.w(b2.n_2.b), 1f), Divider), null, `ComposableSingletons$FriendActivityWidgetKt`.INSTANCE.`getLambda_1$app_release`(), columnComposer, 384, 2)
            f5.a_2.c(r3.f_2.I(b2.n_2.b, 6f), columnComposer, 0, 0)
            val group = columnComposer as c0_2
            group.M(-1782992002)
            // Each M(...) call is closed by m(false) on every path, including the early returns,
            // so the groups stay paired.
            if (data == null) {
                f5.a_2.d("Tap to open Mitenor", null, g_2(DarkSubtext, n0.h_2(s_2.k(13)), null, 124), 0, group, 6, 10)
                group.m(false)
                return@column
            }
            group.m(false)
            val pendingFriendRequestCount = data.pendingFriendRequestCount
            val friendEventCount = data.friendEventCount
            // The quiet check and the row loop both use this derived list, not
            // data.upcomingBirthdays.
            val upcomingBirthdays = CollectionsKt.m(data.upcomingBirthdays, max)
            // Quiet only when both counts are zero and no birthdays remain; then no rows are drawn
            // at all.
            val quiet = pendingFriendRequestCount == 0 && friendEventCount == 0 && upcomingBirthdays.isEmpty()
            group.M(-1782991542)
            if (quiet) {
                f5.a_2.d("All quiet", null, g_2(DarkSubtext, n0.h_2(s_2.k(13)), null, 124), 0, group, 6, 10)
                group.m(false)
                return@column
            }
            group.m(false)
            group.M(-1782991341)
            if (pendingFriendRequestCount > 0) {
                f.e_2.a(r3.f_2.w(b2.n_2.b), 0, 1, f5.a_2.p(group, -1276003350, { _: i2.s_2, rowComposer: n_2, _: Int ->
                    s_2.a(s_2.c(k0_2.e(r3.f_2.X(8f), 4f), Red), null, `ComposableSingletons$FriendActivityWidgetKt`.INSTANCE.`getLambda_2$app_release`(), rowComposer, 384, 2)
                    f5.a_2.c(r3.f_2.g0(6f), rowComposer, 0, 0)
                    val sb = StringBuilder()
                    sb.append(pendingFriendRequestCount)
                    sb.append(" friend request")
                    // Plural only above one: 1 gives "1 friend request", 3 gives "3 friend
                    // requests".
                    sb.append(if (pendingFriendRequestCount > 1) "s" else "")
                    val msg = sb.toString()
                    f5.a_2.d(msg, null, g_2(DarkText, n0.h_2(s_2.k(13)), m2.b_2(), 120), 1, rowComposer, 3072, 2)
                }), group, 3072, 2)
                // This gap is always added after the request row, even when nothing follows it.
                f5.a_2.c(r3.f_2.I(b2.n_2.b, 5f), group, 0, 0)
            }
            group.m(false)
            group.M(-1782990621)
            if (friendEventCount > 0) {
                f.e_2.a(r3.f_2.w(b2.n_2.b), 0, 1, f5.a_2.p(group, -1408327095, { _: i2.s_2, rowComposer: n_2, _: Int ->
                    s_2.a(s_2.c(k0_2.e(r3.f_2.X(8f), 4f), Blue), null, `ComposableSingletons$FriendActivityWidgetKt`.INSTANCE.`getLambda_3$app_release`(), rowComposer, 384, 2)
                    f5.a_2.c(r3.f_2.g0(6f), rowComposer, 0, 0)
                    val sb = StringBuilder()
                    sb.append(friendEventCount)
                    sb.append(" friend event")
                    sb.append(if (friendEventCount > 1) "s" else "")
                    sb.append(" this week")
                    val msg = sb.toString()
                    f5.a_2.d(msg, null, g_2(DarkText, n0.h_2(s_2.k(13)), null, 124), 1, rowComposer, 3072, 2)
                }), group, 3072, 2)
                // The gap after the events row is added only when birthday rows follow, so the
                // list never ends on a gap.
                if (!upcomingBirthdays.isEmpty()) {
                    f5.a_2.c(r3.f_2.I(b2.n_2.b, 5f), group, 0, 0)
                }
            }
            group.m(false)
            var index = 0
            for (birthday in upcomingBirthdays) {
                group.M(-1782989831)
                // Spacing goes between birthday rows only, never above the first one.
                if (index > 0) {
                    f5.a_2.c(o_2(n2.c_2(4f)), group, 0, 0)
                }
                group.m(false)
                // Falls back to the accent blue when the stored color can't be parsed
                val cVal = try {
                    i0_2.b(Color.parseColor(birthday.color))
                } catch (e: Exception) {
                    i0_2.c(4282400721L)
                }
                // Zero and one get words; any other value uses the "in …d" form.
                val days = when (birthday.daysUntil) {
                    0 -> "Today!"
                    1 -> "Tomorrow"
                    else -> j3_2.m("in ", birthday.daysUntil, "d")
                }
                f.e_2.a(w_2(n2.e_2.a), 0, 1, f5.a_2.p(group, -605357902, { _: i2.s_2, rowComposer: n_2, _: Int ->
                    s_2.a(s_2.c(k0_2.e(r3.f_2.X(8f), 4f), n2.h_2(cVal)), null, `ComposableSingletons$FriendActivityWidgetKt`.INSTANCE.`getLambda_4$app_release`(), rowComposer, 384, 2)
                    f5.a_2.c(r3.f_2.g0(6f), rowComposer, 0, 0)
                    val displayName = birthday.displayName
                    f5.a_2.d(displayName, w_2(n2.d_2.a), g_2(DarkText, n0.h_2(s_2.k(12)), null, 124), 1, rowComposer, 3072, 0)
                    // A birthday due today gets red text and the extra style; later ones use the
                    // subtext color.
                    f5.a_2.d(days, null, g_2(if (birthday.daysUntil == 0) Red else DarkSubtext, n0.h_2(s_2.k(11)), if (birthday.daysUntil == 0) m2.b_2() else null, 120), 1, rowComposer, 3072, 2)
                }), group, 3072, 2)
                index++
            }
        }),
        composerImpl,
        3072,
        4
    )
    val scope = composerImpl.n()
    if (scope != null) {
        // On restart the content is redrawn with the same data and intent captured here.
        scope.d = { restartComposer: n_2, _: Int ->
            FriendActivityContent(data, intent, restartComposer, s_2.v(changed or 1))
        }
    }
}
