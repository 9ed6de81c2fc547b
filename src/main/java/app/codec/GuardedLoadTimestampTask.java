/*
 * While the owner is open, cancels its pending work, fetches a timestamp through a static
 * no-argument method found by reflection, stores it on the owner and starts the session
 * controller. Nothing happens once the owner is closed.
 */
package app.codec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class GuardedLoadTimestampTask implements Runnable {
    public final BleModeState owner;

    public GuardedLoadTimestampTask(BleModeState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            if (!this.owner.isClosed()) {
                BleModeState.cancelPendingWork(this.owner);
                BleModeState mode = this.owner;
                // The class and method names come from StringDecryptor at run time, and the method
                // is called with no receiver, so it must be static.
                Method method = Class.forName(StringDecryptor.decryptWithThreeKeys("", (char) (0x94825307 ^ Xoroshiro128Source.nextKey()), (char) (0x286f9359 ^ SplitMix64Source.nextKey()), (char) (0x286f93b5 ^ SplitMix64Source.nextKey())))
                        .getMethod(StringDecryptor.decryptWithTwoKeys("", (char) (0x1006ed6b ^ XorShift128Source.nextKey()), (char) (0x10713c42 ^ SeededLongSource.nextKey())), null);
                Object value;
                try {
                    value = method.invoke(null, null);
                } catch (InvocationTargetException invocationTargetException) {
                    // Unwrapping passes up the target method's own exception instead of the
                    // reflective wrapper.
                    throw invocationTargetException.getCause();
                }
                BleModeState.setTimestamp(mode, (Long) value);
                this.owner.getSession().getController().start();
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave run unwrapped, even though Runnable does not declare them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
