package com.mitenor.app

import p.c0_2
import p.d0_2
import p.n_2
import p.t_2

// Holders for the widgets' composable lambdas that capture nothing.
internal object ComposableSingletons {
    /**
     * Every holder below has this same shape. Each passes its own integer as the first argument to
     * q, and no two of these integers repeat.
     */
    object AgendaWidgetKt {
        /**
         * 0xb keeps bits 0, 1 and 3 of i and ignores bit 2. For example, 6 and 0xb is 2, so when
         * r() returns true, I() runs instead of the body. 3 and 0xb is 3, so the body runs
         * whatever r() returns.
         */
        internal var lambda_1: (n_2, Int) -> Unit = f5.a_2.q(1759288003, { composer: n_2, i: Int ->
            if ((i and 0xb) != 2 || !(composer as c0_2).r()) {
                val value: t_2 = d0_2.a
            } else {
                (composer as c0_2).I()
            }
        }, false)

        internal var lambda_2: (n_2, Int) -> Unit = f5.a_2.q(-1880955893, { composer: n_2, i: Int ->
            if ((i and 0xb) != 2 || !(composer as c0_2).r()) {
                val value: t_2 = d0_2.a
            } else {
                (composer as c0_2).I()
            }
        }, false)
    }

    object CountdownWidgetKt {
        /**
         * This uses the same mask check as AgendaWidgetKt.lambda_1.
         */
        internal var lambda_1: (n_2, Int) -> Unit = f5.a_2.q(2003017389, { composer: n_2, i: Int ->
            if ((i and 0xb) != 2 || !(composer as c0_2).r()) {
                val value: t_2 = d0_2.a
            } else {
                (composer as c0_2).I()
            }
        }, false)
    }

    object FriendActivityWidgetKt {
        internal var lambda_1: (n_2, Int) -> Unit = f5.a_2.q(-194687901, { composer: n_2, i: Int ->
            if ((i and 0xb) != 2 || !(composer as c0_2).r()) {
                val value: t_2 = d0_2.a
            } else {
                (composer as c0_2).I()
            }
        }, false)

        internal var lambda_2: (n_2, Int) -> Unit = f5.a_2.q(1376015820, { composer: n_2, i: Int ->
            if ((i and 0xb) != 2 || !(composer as c0_2).r()) {
                val value: t_2 = d0_2.a
            } else {
                (composer as c0_2).I()
            }
        }, false)

        internal var lambda_3: (n_2, Int) -> Unit = f5.a_2.q(1243692075, { composer: n_2, i: Int ->
            if ((i and 0xb) != 2 || !(composer as c0_2).r()) {
                val value: t_2 = d0_2.a
            } else {
                (composer as c0_2).I()
            }
        }, false)

        internal var lambda_4: (n_2, Int) -> Unit = f5.a_2.q(-387596602, { composer: n_2, i: Int ->
            if ((i and 0xb) != 2 || !(composer as c0_2).r()) {
                val value: t_2 = d0_2.a
            } else {
                (composer as c0_2).I()
            }
        }, false)
    }

    object MiniCalendarWidgetKt {
        internal var lambda_1: (n_2, Int) -> Unit = f5.a_2.q(-1505521078, { composer: n_2, i: Int ->
            if ((i and 0xb) != 2 || !(composer as c0_2).r()) {
                val value: t_2 = d0_2.a
            } else {
                (composer as c0_2).I()
            }
        }, false)
    }
}
