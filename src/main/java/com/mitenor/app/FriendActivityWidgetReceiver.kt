package com.mitenor.app

import d2.e1_2
import d2.q0_2

/**
 * Each receiver object holds its own FriendActivityWidget, created when the receiver is
 * constructed.
 */
class FriendActivityWidgetReceiver : e1_2() {

    override val glanceAppWidget: q0_2 = FriendActivityWidget()
}
