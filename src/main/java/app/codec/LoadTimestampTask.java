/*
 * Stops the holder's timer, takes its pending ModeCallback, stores a timestamp fetched through a
 * static method found by reflection, then signals the callback. The callback is detached from the
 * holder before it is signalled.
 */
package app.codec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class LoadTimestampTask implements Runnable {
    public final BleScanHolder owner;

    public LoadTimestampTask(BleScanHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            BleScanHolder.stopTimer(owner);
            ModeCallback session =
                    BleScanHolder.getModeCallback(owner);
            // Clearing the field first hands the callback to this run alone, so a later run reads
            // null.
            BleScanHolder.setModeCallback(owner, null);
            BleScanHolder holder = owner;
            Method method = Class.forName(StringDecryptor.decryptWithTwoKeys("", (char) (0x10713c6c ^ SeededLongSource.nextKey()), (char) (0x10713c45 ^ SeededLongSource.nextKey())))
                    .getMethod(StringDecryptor.decryptWithThreeKeys("", (char) (0x10713cd7 ^ SeededLongSource.nextKey()), (char) (0x10713c2c ^ SeededLongSource.nextKey()), (char) (0x10713c45 ^ SeededLongSource.nextKey())), null);
            Object value;
            try {
                value = method.invoke(null, null);
            } catch (InvocationTargetException invocationTargetException) {
                // The target method's own exception is rethrown rather than the reflective
                // wrapper.
                throw invocationTargetException.getCause();
            }
            BleScanHolder.setTimestamp(holder, (Long) value);
            // onComplete is reached only after the timestamp has been stored, so a failure in the
            // lookup skips it.
            session.onComplete();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
