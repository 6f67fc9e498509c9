/*
 * Drives zfBleApi1 through one session as an app would: hardware check, initialize, connect by key
 * name, send one command parsed from hex, print the reply as hex, then disconnect. Every call's
 * result is printed rather than asserted, so failures show only in the output.
 */
package com.zf.simkey.nz3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uses zfBleApi1 as an app would; run with mvn -q test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // The host's part: a phone with Bluetooth LE switched on.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The adapter must be enabled before connecting; with it off, SMK_Connect reports failure
        // instead of 0.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        zfBleApi1 api = new zfBleApi1(app);
        String name = "ZFKEY0000001";
        System.out.println("checkBleHardwareAvailable: " + api.checkBleHardwareAvailable());
        System.out.println("initialize: " + api.initialize());
        System.out.println("SMK_Connect: " + api.SMK_Connect(name));
        byte[] command = api.hexStringToBytes("00A4040008A000000003000000");
        byte[] response = new byte[64];
        // SMK_CommandApi writes the reply's byte count into length[0], which then limits the hex
        // printout of the 64-byte buffer.
        int[] length = new int[1];
        System.out.println("SMK_CommandApi: " + api.SMK_CommandApi(name, command, command.length, response, length)
                + ", reply " + api.bytesToHexString(response, length[0]));
        System.out.println("SMK_Disconnect: " + api.SMK_Disconnect(name));
    }
}
