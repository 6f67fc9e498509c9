/*
 * Wraps a ValreviaSim SDK session behind numeric-result SMK_ calls keyed by a 12-character device
 * name. The instance registers itself as the SDK callback, and onConnectionStateChange updates
 * mConnected and wakes a caller waiting on one of two lock objects. Calls need this order:
 * initialize must succeed, then SMK_Connect, before SMK_CommandApi or SMK_Disconnect, since those
 * match the name stored on connect. Two helpers convert between byte arrays and uppercase hex
 * strings.
 */
package com.zf.simkey.nz3;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valrevia.sim.sdk.ValreviaSim;
import com.valrevia.sim.sdk.ValreviaSimCallback;

/**
 * Bridges the ValreviaSim SDK to SMK_ calls, blocking each caller until the SDK callback reports
 * the connection state.
 */
public class zfBleApi1 implements ValreviaSimCallback {
    /**
     * Static, so the last initialize call on any instance sets the SDK handle all instances use.
     */
    private static ValreviaSim mValreviaSim;

    /*
     * 系统服务BluetoothManager
     */
    private BluetoothManager mBluetoothManager = null;
    /*
     * 蓝牙管理器BluetoothAdapter
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    private Application mContext;
    /**
     * Lock objects used only for wait/notify between the SMK_ callers and the SDK callback; both
     * are static and so shared by every instance.
     */
    private static final Object DisconnectSignal = new Object();
    private static final Object ConnectSignal = new Object();

    private boolean mConnected = false;
    /**
     * Set by the callback before notifying, so a report that arrives before SMK_Connect starts
     * waiting is not missed.
     */
    private boolean mConnectReported = false;

    private String mDeviceName = null;
    /**
     * Nonzero result codes from SMK_Connect; 0 means success and 255 an interrupted wait.
     */
    private final int SAR_TIMEOUT = 0x01;			    // 时间到错
    private final int SAR_INVALIDADDR = 0x02;		    // 地址错
    private final int SAR_INITFAIL = 0x03;		        // 蓝牙初始化失败
    private final int SAR_CONNECTFAIL = 0x04;		    // 蓝牙连接失败

    public zfBleApi1(Application context) {
        mContext = context;
    }

    /**
     * Returns true only if the device has the BLE feature, a BluetoothManager service and an
     * adapter. The manager is fetched once and kept, while the adapter is read again on each call.
     */
    public boolean checkBleHardwareAvailable() {
        // 检验Android设备是否支持ble
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        if (mBluetoothManager == null) {
            // 取得BluetoothManager
            mBluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns false when the SDK returns no instance; SMK_Connect uses the handle without a null
     * check.
     */
    public boolean initialize() {
        mValreviaSim = ValreviaSim.initialize(mContext, this);
        if (mValreviaSim == null) {

            ValreviaSim.setSdkParams(true, true, 1800);
            return false;
        }
        return true;

    }

    public  int  SMK_Connect(String deviceName) {

        String pin = "123456";
        // Both a null name and a name whose length is not 12 give SAR_INVALIDADDR before any SDK
        // call.
        if (null == deviceName) {
            return SAR_INVALIDADDR;
        } else if (deviceName.length() != 12) {
            return SAR_INVALIDADDR;
        } else {
            Log.e("BleApi", "begin to connect");
            // Cleared before connect so a report left over from an earlier attempt cannot skip the
            // wait.
            mConnectReported = false;
            mValreviaSim.connect(deviceName, pin);
            // 等待连接状态回调，最多40秒
            synchronized (ConnectSignal) {
                try {
                    // Waits up to 40 seconds for onConnectionStateChange to notify, unless it has
                    // already reported; after that, mConnected alone decides the result.
                    if (!mConnectReported) {
                        ConnectSignal.wait(40000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 255;
                }
            }
            if (mConnected) {
                mDeviceName = deviceName;
                return 0;
            } else {
                // On timeout or a failure report the SDK session is closed and no device name is
                // stored.
                mValreviaSim.close();
                return SAR_CONNECTFAIL;
            }
        }
    }

    public int SMK_Disconnect(String deviceName) {
        // Returns -1 unless the name matches the one stored by the last successful connect; a
        // successful disconnect clears it.
        if(!deviceName.equals(mDeviceName)){
            return -1;
        }
        // The wait below runs only while mConnected is true, for up to 5 seconds; a wait with no
        // notify, or an interrupt, leaves a return of 1.
        mValreviaSim.close();
        synchronized (DisconnectSignal) {
            try {
                if (mConnected) {
                    DisconnectSignal.wait(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return 1;
            }
        }
        if (!mConnected) {
            mDeviceName = null;
            return 0;
        }
        return 1;
    }

    /**
     * Copies the first CommandLen bytes of Command, sends them with the SDK's synchronous write
     * and copies the reply into pucResponse. pucResponse must hold at least the reply length, and
     * its length goes in puiResponseDataLen[0]. Returns -1 for a name mismatch and 1 for a null
     * reply.
     */
    public int SMK_CommandApi(String deviceName, byte[] Command, int CommandLen,
                              byte[] pucResponse, int[] puiResponseDataLen) {
        byte[] rbuf;
        byte [] wbuf = new byte[CommandLen];

        System.arraycopy(Command, 0, wbuf, 0, CommandLen);

        if (!deviceName.equals(mDeviceName)) {
            return -1;
        } else {

            rbuf = mValreviaSim.wirteSync(wbuf);
            if (rbuf == null) {
                return 1;
            }

            System.arraycopy(rbuf, 0, pucResponse, 0, rbuf.length);
            puiResponseDataLen[0] = rbuf.length;
        }
        return 0;


    }

    @Override
    public void onConnectionStateChange(int state) {
        Log.e("BleApi", "state is " +  Integer.toString(state));
        // States 16 and 17 wake the waiting connect call; state 18 wakes the waiting disconnect call.
        if (16 == state) {
            mConnected = true;
            synchronized (ConnectSignal) {
                mConnectReported = true;
                ConnectSignal.notify();
            }
        } else if (17 == state) {
            mConnected = false;
            synchronized (ConnectSignal) {
                mConnectReported = true;
                ConnectSignal.notify();
            }
        } else if (18 == state) {
            mConnected = false;
            synchronized (DisconnectSignal) {
                DisconnectSignal.notify();
            }
        }
    }

    @Deprecated
    @Override
    public void onMsgWrite(int arg0) {
    }

    @Deprecated
    @Override
    public void onMsgBack(byte[] msg) {
    }

    @Override
    public void onMsgBack(String msg,String tag) {
    }

    /**
     * Writes two uppercase hex digits per byte for the first len bytes; for example {0x0A, 0xFF}
     * with len 2 gives "0AFF".
     */
    public String bytesToHexString(byte[] bArray, int len) {
        StringBuffer sb = new StringBuffer(len);
        String sTemp;
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, so (byte)0xFF gives "ff" and
            // not "ffffffff".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Returns null for a null or empty string.
     */
    public  byte[] hexStringToBytes(String hexString) {
        String hexDigits = "0123456789ABCDEF";
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // An odd trailing character is ignored: "ABC" gives one byte, 0xAB.
        int length = hexString.length()/2;
        byte []bytebuff = new byte[length];
        char[] hexChars = hexString.toCharArray();


        for (int i = 0; i < length; i++) {
            int pos = i * 2;

            // For "0aff", after uppercasing, byte 0 is 0<<4|10 = 0x0A and byte 1 is 15<<4|15 =
            // 0xFF.
            bytebuff[i] = (byte) (hexDigits.indexOf(hexChars[pos]) << 4 | hexDigits.indexOf(hexChars[pos + 1]));
            
        }
        return bytebuff;
    }


    }
