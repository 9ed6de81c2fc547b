/*
 * Runs a list of credential sources in order, recording the names of those whose migration
 * succeeds and passing over those that report it is not required. The first FAILURE result or
 * ApiException ends the run: failMigration tells the listener which sources succeeded and which
 * one failed, then throws MigrationException. If every source passes, the listener hears of the
 * successes only when there was at least one. The result then wraps keysCallback, or is
 * BooleanResult(true) without one. Counters in the companion object are shared by all instances
 * and are read and reset in both the loop and the failure path.
 */
package app.codec

import com.android.tools.r8.a
import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MigrationTask(
    private val steps: List<CredentialSource>,
    private val listener: EventSink? = null,
    private val keysCallback: MobileKeysCallback? = null
) : MigrationJob {

    private val logger: Logger = LoggerFactory.getLogger(MigrationTask::class.java)

    override fun execute(): MigrationResult {
        steps.size
        StringDecryptor.decode(
            "",
            (StringKeys.seed() xor 0x10713c4f).toChar(),
            (ShiftKeys.seed() xor 0x1006ed27).toChar()
        )
        // Holds names in migration order; both events receive this list, so a failure event lists
        // only the sources before the failing one.
        val succeeded = ArrayList<String>()

        for (source in steps) {
            a.b(
                StringDecryptor.decodeWithSeed(
                    "",
                    (StringKeys.seed() xor 0x10713ce9).toChar(),
                    (ShiftKeys.seed() xor 0x1006edb8).toChar(),
                    (CharKeys.seed() xor 0x286f93b6).toChar()
                )
            ).append(source.simpleClassName())

            try {
                // SUCCESS and NOT_REQUIRED continue to the next source and FAILURE always throws,
                // so the code after this block runs only for some other result.
                when (source.migrate()) {
                    CredentialSource.Result.NOT_REQUIRED -> {
                        StringDecryptor.decode(
                            "",
                            (ShiftKeys.seed() xor 0x1006ed96).toChar(),
                            (StringKeys.seed() xor 0x10713c46).toChar()
                        )
                        source.simpleClassName()
                        continue
                    }
                    CredentialSource.Result.SUCCESS -> {
                        succeeded.add(source.simpleClassName())
                        continue
                    }
                    CredentialSource.Result.FAILURE -> {
                        failMigration(succeeded, source.simpleClassName())
                    }
                    else -> {
                    }
                }
            } catch (e: ApiException) {
                failMigration(succeeded, source.simpleClassName(), e)
            }

            // With the starting values, (1 + 90) * 90 = 8190, and 8190 % 2 = 0 equals
            // guardRemainder 0, so nothing changes; after a reset, (1 + 16) * 16 = 272, 272 % 2 =
            // 0, which never equals 78 or 84, so every later check resets again.
            val current = guardValue
            if ((guardStep + current) * current % guardModulus != guardRemainder) {
                guardValue = guardReset()
                guardRemainder = 78
            }
        }

        if (succeeded.isNotEmpty()) {
            listener?.onEvent(MigrationSucceededEvent(succeeded))
        }

        // Whenever keysCallback is given, the run returns a CallbackResult in place of
        // BooleanResult(true).
        return keysCallback?.let { CallbackResult(it) } ?: BooleanResult(true)
    }

    /**
     * Returns Nothing because every path throws. The listener is notified before the throw, so it
     * sees the failure even if the caller swallows the exception.
     */
    private fun failMigration(succeeded: List<String>, failed: String, cause: ApiException? = null): Nothing {
        StringDecryptor.decode(
            "",
            (MaskKeys.seed() xor 0x94825383.toInt()).toChar(),
            (ShiftKeys.seed() xor 0x1006ed2f).toChar()
        )
        val shiftSeed = ShiftKeys.seed()
        // Uses the same test as the loop, but reads the step and modulus from the companion
        // functions rather than the fields; both pairs start equal (1 and 2).
        if ((guardValue + guardStepValue()) * guardValue % guardModulusValue() != guardRemainder) {
            guardValue = guardReset()
            guardRemainder = 84
        }
        StringDecryptor.decodeWithSeed(
            "",
            (shiftSeed xor 0x1006ed03).toChar(),
            (ShiftKeys.seed() xor 0x1006ed75).toChar(),
            (ShiftKeys.seed() xor 0x1006ed23).toChar()
        )
        listener?.onEvent(MigrationFailedEvent(succeeded, failed))

        // An ApiException from migrate becomes the cause, and a plain FAILURE result throws
        // without one.
        if (cause != null) {
            throw MigrationException(
                a.a(
                    StringDecryptor.decode(
                        "",
                        (ShiftKeys.seed() xor 0x1006ed00).toChar(),
                        (MaskKeys.seed() xor 0x9482534e.toInt()).toChar()
                    ),
                    failed
                ),
                cause
            )
        } else {
            throw MigrationException(
                a.a(
                    StringDecryptor.decodeWithSeed(
                        "",
                        (StringKeys.seed() xor 0x10713c4d).toChar(),
                        (StringKeys.seed() xor 0x10713c02).toChar(),
                        (ShiftKeys.seed() xor 0x1006ed26).toChar()
                    ),
                    failed
                )
            )
        }
    }

    /**
     * Plain JVM static fields shared by every MigrationTask; the updates are unsynchronized, so
     * concurrent runs can interleave them.
     */
    companion object {
        // Guard counters that are checked and reset while migrating.
        @JvmField
        var guardValue = 90

        @JvmField
        var guardModulus = 2

        @JvmField
        var guardStep = 1

        @JvmField
        var guardRemainder = 0

        @JvmStatic
        fun guardReset(): Int = 16

        @JvmStatic
        fun guardStepValue(): Int = 1

        @JvmStatic
        fun guardModulusValue(): Int = 2
    }
}
