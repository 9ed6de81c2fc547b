/*
 * Base GATT callback that turns failed operations into exceptions. Characteristic read and write,
 * descriptor read and write, MTU change and service discovery pass their status to checkStatus.
 * Any status other than GATT_SUCCESS makes it throw BleException on the callback thread. The
 * message holds a runtime-built operation label, the numeric status and GattErrors' text for that
 * status. Connection state, RSSI and reliable-write callbacks only evaluate status text when debug
 * logging is on and never throw. onCharacteristicChanged does nothing.
 */
package app.codec;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.assaabloy.mobilekeys.api.ble.util.GattErrors;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GattCallbackHandler extends BluetoothGattCallback
{
    private static final Logger LOG;
    
    static {
        LOG = LoggerFactory.getLogger(GattCallbackHandler.class);
    }
    
    /**
     * BleException needs no throws clause here, so it is an unchecked exception and reaches
     * whatever invoked the callback.
     */
    private void checkStatus(final int status, final String operation) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (GattCallbackHandler.LOG.isWarnEnabled()) {
                GattErrors.gattStatusToMessage(status);
            }
            // For a status of 133 on a read, the message is the decrypted prefix, the operation
            // label, the fixed text, "133", further text, GattErrors.gattStatusToMessage(133) and
            // a closing fragment, joined in that order.
            final StringBuilder sb = new StringBuilder();
            sb.append(StringDecryptor.decrypt("", (char)(Xoroshiro128Source.getSeed() ^ 0x9482530A), (char)(SeededLongSource.nextInt() ^ 0x10713CE6), (char)(XorShift128Source.getSeed() ^ 0x1006ED26)));
            sb.append(operation);
            sb.append(StringDecryptor.decrypt("", (char)(SplitMix64Source.nextValue() ^ 0x286F935E), (char)(XorShift128Source.getSeed() ^ 0x1006ED7D), (char)(XorShift128Source.getSeed() ^ 0x1006ED20)));
            sb.append(status);
            sb.append(StringDecryptor.decrypt("", (char)(SeededLongSource.nextInt() ^ 0x10713CA4), (char)(Xoroshiro128Source.getSeed() ^ 0x94825347), (char)(SeededLongSource.nextInt() ^ 0x10713C45)));
            sb.append(GattErrors.gattStatusToMessage(status));
            sb.append(StringDecryptor.decrypt("", (char)(SplitMix64Source.nextValue() ^ 0x286F9370), (char)(SplitMix64Source.nextValue() ^ 0x286F93C7), (char)(XorShift128Source.getSeed() ^ 0x1006ED20)));
            // The second argument is always false for failures raised from these callbacks.
            throw new BleException(sb.toString(), false);
        }
    }
    
    /**
     * Notifications and indications are dropped unless a subclass overrides this.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
    }
    
    @Override
    public void onCharacteristicRead(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int status) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }
        // A failed characteristic read throws from inside this callback instead of returning an
        // error value.
        checkStatus(status, StringDecryptor.decryptAlt("", (char)(SeededLongSource.nextInt() ^ 0x10713CF0), (char)(XorShift128Source.getSeed() ^ 0x1006ED25)));
    }
    
    @Override
    public void onCharacteristicWrite(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int status) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            HexUtils.toHex(bluetoothGattCharacteristic.getValue());
            GattErrors.gattStatusToMessage(status);
        }
        // The status is checked only after the written value is formatted, so the value is read
        // from the characteristic even when the write failed.
        checkStatus(status, StringDecryptor.decryptAlt("", (char)(Xoroshiro128Source.getSeed() ^ 0x9482536F), (char)(Xoroshiro128Source.getSeed() ^ 0x9482534A)));
    }
    
    /**
     * Neither status nor newState is checked, so disconnects and connection errors never raise
     * BleException here.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            GattErrors.connectionStateToString(newState);
            GattErrors.gattConnectionStatusToMessage(status);
        }
    }
    
    @Override
    public void onDescriptorRead(final BluetoothGatt bluetoothGatt, final BluetoothGattDescriptor bluetoothGattDescriptor, final int status) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }
        // A descriptor read failure is reported the same way as a characteristic failure, with its
        // own label.
        checkStatus(status, StringDecryptor.decrypt("", (char)(SeededLongSource.nextInt() ^ 0x10713C07), (char)(XorShift128Source.getSeed() ^ 0x1006EDDA), (char)(Xoroshiro128Source.getSeed() ^ 0x94825349)));
    }
    
    @Override
    public void onDescriptorWrite(final BluetoothGatt bluetoothGatt, final BluetoothGattDescriptor bluetoothGattDescriptor, final int status) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }
        // A failed descriptor write throws, such as one that enables notifications.
        checkStatus(status, StringDecryptor.decryptAlt("", (char)(SplitMix64Source.nextValue() ^ 0x286F93B1), (char)(SplitMix64Source.nextValue() ^ 0x286F93B2)));
    }
    
    @Override
    public void onMtuChanged(final BluetoothGatt bluetoothGatt, final int mtu, final int status) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }
        // The mtu value is not stored; only a non-success status has an effect.
        checkStatus(status, StringDecryptor.decryptAlt("", (char)(SeededLongSource.nextInt() ^ 0x10713CC4), (char)(SeededLongSource.nextInt() ^ 0x10713C45)));
    }
    
    /**
     * The rssi value is discarded and the status is never checked.
     */
    @Override
    public void onReadRemoteRssi(final BluetoothGatt bluetoothGatt, final int rssi, final int status) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }
    }
    
    @Override
    public void onReliableWriteCompleted(final BluetoothGatt bluetoothGatt, final int status) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }
    }
    
    @Override
    public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, final int status) {
        if (GattCallbackHandler.LOG.isDebugEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }
        // A discovery failure throws before any service lookup that a subclass might do after
        // calling super.
        checkStatus(status, StringDecryptor.decrypt("", (char)(SplitMix64Source.nextValue() ^ 0x286F9316), (char)(SplitMix64Source.nextValue() ^ 0x286F93C8), (char)(SeededLongSource.nextInt() ^ 0x10713C40)));
    }
}
