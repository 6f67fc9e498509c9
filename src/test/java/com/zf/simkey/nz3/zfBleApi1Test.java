/*
 * Pins down zfBleApi1's result codes and hex helpers on a Robolectric phone whose BLE feature and
 * adapter are switched on before each test. SMK_Connect returns 0 on success, 2 for a null or
 * wrongly sized name and 4 when the link fails. A command or disconnect for a name other than the
 * connected one, or sent after disconnecting, returns -1.
 */
package com.zf.simkey.nz3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class zfBleApi1Test {
    private static final String NAME = "ZFKEY0000001";
    private Application app;
    private zfBleApi1 api;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        setEnabled(true);
        api = new zfBleApi1(app);
    }

    private void setEnabled(boolean enabled) {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(enabled);
    }

    @Test
    public void checkBleHardwareAvailable() {
        assertTrue(api.checkBleHardwareAvailable());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(api.checkBleHardwareAvailable());
    }

    @Test
    public void noBluetoothFailsCheckAndInitialize() {
        // Dropping adapter support makes both the check and initialize fail, even though the BLE
        // feature flag stays set.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(api.checkBleHardwareAvailable());
        assertFalse(api.initialize());
    }

    @Test
    public void connectCommandDisconnect() {
        assertTrue(api.initialize());
        assertEquals(0, api.SMK_Connect(NAME));

        byte[] response = new byte[16];
        int[] length = new int[1];
        // Only the first 2 of the 3 bytes are sent, so the reply is 00 A4 followed by the status
        // word 90 00, giving a length of 4.
        assertEquals(0, api.SMK_CommandApi(NAME, new byte[] {0x00, (byte) 0xA4, 0x7F}, 2, response, length));
        assertEquals(4, length[0]);
        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, (byte) 0x90, 0x00},
                java.util.Arrays.copyOf(response, length[0]));

        long start = System.currentTimeMillis();
        assertEquals(0, api.SMK_Disconnect(NAME));
        // SMK_Disconnect may block while the link closes, but it must return in under two seconds.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertEquals(-1, api.SMK_CommandApi(NAME, new byte[] {0x00}, 1, response, length));
    }

    @Test
    public void connectRejectsBadNamesAndReportsFailure() {
        api.initialize();
        assertEquals(2, api.SMK_Connect(null));
        // An 11-character name, one short of the 12 in NAME, is rejected just like null.
        assertEquals(2, api.SMK_Connect("ZFKEY000001"));
        setEnabled(false);
        // With the adapter off, the connection attempt fails and reports 4.
        assertEquals(4, api.SMK_Connect(NAME));
    }

    @Test
    public void otherNamesAreRefused() {
        api.initialize();
        api.SMK_Connect(NAME);
        assertEquals(-1, api.SMK_CommandApi("ZFKEY0000002", new byte[1], 1, new byte[4], new int[1]));
        assertEquals(-1, api.SMK_Disconnect("ZFKEY0000002"));
    }

    @Test
    public void hexConversions() {
        // Only the first two bytes are converted, and the digits come out in upper case.
        assertEquals("FB07", api.bytesToHexString(new byte[] {(byte) 0xFB, 0x07, 0x01}, 2));
        assertArrayEquals(new byte[] {0x0A, 0x1F}, api.hexStringToBytes("0a1F"));
        // An odd trailing hex digit is dropped rather than padded, so "0a1" yields one byte.
        assertArrayEquals(new byte[] {0x0A}, api.hexStringToBytes("0a1"));
        assertNull(api.hexStringToBytes(null));
        assertNull(api.hexStringToBytes(""));
    }
}
