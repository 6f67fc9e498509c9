// Stand-in for the SIM key's Bluetooth LE SDK, a device's that no registry serves: only the members
// zfBleApi1 uses. A link comes up when the phone's Bluetooth adapter is enabled, and the key answers
// each command with its own bytes followed by the status word 90 00.
package com.valrevia.sim.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class ValreviaSim {
    private final BluetoothAdapter mAdapter;
    private final ValreviaSimCallback mCallback;
    private volatile boolean mConnected;

    private ValreviaSim(BluetoothAdapter adapter, ValreviaSimCallback callback) {
        mAdapter = adapter;
        mCallback = callback;
    }

    /** Returns null when the context has no Bluetooth adapter. */
    public static ValreviaSim initialize(Context context, ValreviaSimCallback callback) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : new ValreviaSim(adapter, callback);
    }

    public static void setSdkParams(boolean arg0, boolean arg1, int arg2) {
    }

    /** Reports 16 (connected) or 17 (failed) through the callback, from another thread. */
    public void connect(String deviceName, String pin) {
        boolean enabled = mAdapter.isEnabled();
        report(enabled ? 16 : 17, enabled);
    }

    /** Ends a connected link, reporting 18 (disconnected). */
    public void close() {
        if (mConnected) {
            report(18, false);
        }
    }

    public byte[] wirteSync(byte[] command) {
        if (!mConnected) {
            return null;
        }
        byte[] reply = new byte[command.length + 2];
        System.arraycopy(command, 0, reply, 0, command.length);
        reply[command.length] = (byte) 0x90;
        return reply;
    }

    private void report(int state, boolean connected) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            mConnected = connected;
            mCallback.onConnectionStateChange(state);
        }).start();
    }
}
