package com.mitenor.app

import android.content.Context
import android.content.Intent
import b2.m_2
import d2.k2_2
import d2.q0_2
import d2.s0_2

class CountdownWidget : q0_2() {
    override val sizeMode: k2_2 = k2_2(COUNTDOWN_SIZES)

    override suspend fun provideGlance(context: Context, id: m_2) {
        val data = WgtData.load(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required outside an Activity context. CLEAR_TOP reuses a running
            // MainActivity and drops screens above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        s0_2.a { CountdownContent(data, intent) }
    }
}
