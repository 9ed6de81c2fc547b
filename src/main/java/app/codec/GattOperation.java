/*
 * Runs one GATT action against a fixed BluetoothGatt; run calls doOperation and passes any
 * BleException, with that gatt, to the error handler.
 */
package app.codec;

import android.bluetooth.BluetoothGatt;

public abstract class GattOperation implements Runnable
{
    private final BluetoothGatt gatt;
    private final GattErrorHandler errorHandler;
    
    public GattOperation(final BluetoothGatt gatt, final GattErrorHandler errorHandler) {
        super();
        this.errorHandler = errorHandler;
        this.gatt = gatt;
    }
    
    public abstract void doOperation(final BluetoothGatt gatt) throws BleException;
    
    @Override
    public void run() {
        try {
            // Only BleException is caught here; other unchecked exceptions escape run.
            doOperation(gatt);
        }
        catch (BleException ex) {
            errorHandler.handleError(gatt, ex);
        }
    }
}
