/*
 * Funnels every card-simulator operation through one single-threaded executor, so calls from any
 * thread reach the shared simulator one at a time and in submission order. Each public method
 * wraps its work in a Callable and hands it to runOnExecutor, which blocks the caller until the
 * task finishes and turns any failure into a CardException. On the transmit path, setup first
 * registers the handler for a byte range. Then execute makes that range active, runs the handler
 * and puts back the range that was active before. connect relies on reset finishing as its own
 * task before power-on is queued.
 */
package app.codec;

import com.licel.jcardsim.base.a;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AsyncCardChannel implements CardChannel {

    /**
     * After construction, every simulator call made here goes through this one worker, so queued
     * tasks never overlap and need no further locking.
     */
    private final ExecutorService executor;

    public AsyncCardChannel() {
        // Runs on the constructing thread before the executor exists, so the holder is set up
        // before any task can be queued.
        CardSimulatorHolder.init();
        executor = Executors.newSingleThreadExecutor();
    }

    private ByteRange setup(ByteRange byteRange, a handler) throws CardException {
        // A null handler is reported through CardException.fail with code 1 before anything is
        // registered with the simulator.
        if (handler == null) {
            CardException.fail((short) 1);
        }
        CardSimulatorHolder.getSimulator().setAttributes(byteRange, handler);
        return byteRange;
    }

    // Runs the handler with byteRange active, then restores the previously active range.
    private ByteRange execute(ByteRange byteRange, byte[] inputData, short inputOffset, byte inputLength) throws CardException {
        // Captured before switching ranges so the finally block has something to restore even if
        // the lookup or the handler fails.
        ByteRange open = CardSimulatorHolder.getSimulator().openSession();
        try {
            CardSimulatorHolder.getSimulator().setActive(byteRange);
            a handler = CardSimulatorHolder.getSimulator().getHandler(byteRange);
            if (handler == null) {
                CardException.fail((short) 4);
            }
            handler.a(inputData, inputOffset, inputLength);
        } catch (Exception unused) {
            CardException.fail((short) 25668);
        } finally {
            CardSimulatorHolder.getSimulator().setActive(open);
        }
        return byteRange;
    }

    @Override
    public void reset() {
        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() {
                CardSimulatorHolder.getSimulator().reset();
                return null;
            }
        });
    }

    @Override
    public BaseConfig configure(final ByteRange configData) {
        return runOnExecutor(executor, new Callable<BaseConfig>() {
            @Override
            public BaseConfig call() {
                return CardSimulatorHolder.getSimulator().configure(configData);
            }
        });

    }

    @Override
    public CardData send(final CardCommand command) throws CardException {
        return runOnExecutor(executor, new Callable<CardData>() {
            @Override
            public CardData call() {
                return CardSimulatorHolder.send(command);
            }
        });
    }

    @Override
    public ByteRange transmit(final ByteRange byteRange, final a handler, final byte[] inputData, final short inputOffset, final byte inputLength) throws CardException {
        return runOnExecutor(executor, new Callable<ByteRange>() {
         @Override
         public ByteRange call() throws Exception {
             setup(byteRange, handler);
             return execute(byteRange, inputData, inputOffset, inputLength);
         }
     });
    }

    @Override
    public CardData receive(final ByteRange byteRange) throws CardException {
        return runOnExecutor(executor, new Callable<CardData>() {
            @Override
            public CardData call() {
                return CardSimulatorHolder.receive(byteRange);
            }
        });
    }

    @Override
    public ByteRange transmitRaw(final byte[] data, final short offset, final byte length) {
        return runOnExecutor(executor, new Callable<ByteRange>() {
            @Override
            public ByteRange call() {
                return CardSimulatorHolder.transmitRaw(data, offset, length);
            }
        });
    }

    @Override
    public void sendByte(final byte b) {
        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() {
                CardSimulatorHolder.sendByte(b);
                return null;
            }
        });
    }

    // The five-argument transmit already runs on the executor; wrapping it again
    // on the same single thread would block forever.
    @Override
    public ByteRange transmit(final ByteRange byteRange, final a handler) throws CardException {
        // Sends an empty input: a zero-length array read from offset 0 with length 0.
        return transmit(byteRange, handler, new byte[0], (short) 0, (byte) 0);
    }

    @Override
    public void connect() {
        // reset blocks until its own task completes, so the power-on below is always queued after
        // the simulator has been reset.
        reset();
            runOnExecutor(executor, new Callable<Void>(){
            @Override
            public Void call() {
                CardSimulatorHolder.getSimulator().powerOn();
                return null;
            }
        });
    }

    @Override
    public CardData sendRaw(final CardCommand command) {
        return runOnExecutor(executor, new Callable<CardData>() {
            @Override
            public CardData call() {
                return CardSimulatorHolder.sendRaw(command);
            }
        });
    }

    public <T> T runOnExecutor(ExecutorService executorService, Callable<T> callable) {
        // Blocks the calling thread on get until the task ends; both interruption and a failure
        // inside the task become the same CardException code, and the original cause is not
        // attached.
        Future<T> submit = executorService.submit(callable);
        try {
            return submit.get();
        } catch (InterruptedException e) {
            throw new CardException((short) 28416);
        } catch (ExecutionException e) {
            throw new CardException((short) 28416);
        }
    }


}
