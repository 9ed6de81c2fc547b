/*
 * Groups a trigger target with its opening action and reader, compared by value.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

data class TriggerConfig(
    val target: TriggerTarget,
    val action: OpeningTriggerAction,
    val reader: Reader
)
