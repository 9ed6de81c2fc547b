/*
 * Builds a COUNT adjustment whose pair has the companion's secret as its first member and keyCount
 * as its second. The companion assigns secret twice, and its init block runs after the property
 * initializer because they run in textual order, so the init block's value is the one constructors
 * and currentSecret see.
 */
package u3d5u3c4u3c7u3cbu3bbu3d0u3b3u3b9u3b3u3b5u3bbu3c5u3ccu3c9u3b3

import app.codec.*
class KeyedAdjustment(keyCount: Int) : Adjustment(Event.Type.COUNT, secret to keyCount) {

    companion object {
        /**
         * This first value is replaced by the init block below before any instance is built.
         */
        private var secret: String = u3c1u3c1u3c1u3c1u3b6u3c1u3c1.ЗЗ0417З041704170417("",
                (u3c2u3cdu3cdu3c2u3c2u3c2u3c2.љ0459љ04590459љ0459() xor 0x1006edb7).toChar(),
                (u3c2u3c2u3cdu3c2u3c2u3c2u3c2.љљ04590459љљ0459() xor 0x948253ff.toInt()).toChar(),
                (u3c2u3c2u3cdu3c2u3c2u3c2u3c2.љљ04590459љљ0459() xor 0x9482534c.toInt()).toChar())

        init {
            secret = u3c1u3c1u3c1u3c1u3b6u3c1u3c1.ЗЗ0417З041704170417("",
                    (u3c2u3c2u3cdu3c2u3c2u3c2u3c2.љљ04590459љљ0459() xor 0x948253fa.toInt()).toChar(),
                    (u3c2u3c2u3c2u3cdu3c2u3c2u3c2.љљ0459љ0459љ0459() xor 0x10713c58).toChar(),
                    (u3c2u3cdu3c2u3c2u3c2u3c2u3c2.љљљ0459љљ0459() xor 0x286f93b0).toChar())
        }

        /**
         * Returns the value set in init, since nothing else assigns secret.
         */
        fun currentSecret(): String = secret
    }
}
