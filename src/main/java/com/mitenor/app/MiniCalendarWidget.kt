package com.mitenor.app

import android.content.Context
import android.content.Intent

import b2.m_2

import d2.k2_2
import d2.q0_2
import d2.s0_2

import p.c0_2
import p.n_2

import v.r_2

class MiniCalendarWidget : q0_2() {

    override val sizeMode = k2_2(CALENDAR_SIZES)

    override suspend fun provideGlance(context: Context, id: m_2) {
        // Data is loaded once per provideGlance call and captured by the content lambda.
        val data = WgtData.load(context)
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a widget context; CLEAR_TOP brings an
            // existing MainActivity forward instead of stacking another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val content: r_2 = f5.a_2.q(-281709888, content@{ composer: n_2, changed: Int ->
            if ((changed and 0xb) == 2) {
                val composerImpl = composer as c0_2
                if (composerImpl.r()) {
                    composerImpl.I()
                    return@content
                }
            }
            MiniCalendarContent(data, launchIntent, composer, WgtData.`$stable` or 0x40)
        }, true)
        s0_2.a(content)
    }
}
