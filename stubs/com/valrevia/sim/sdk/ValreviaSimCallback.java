// Stand-in for the SIM key SDK's callback, which no registry serves: only the members zfBleApi1 uses.
package com.valrevia.sim.sdk;

public interface ValreviaSimCallback {
    void onConnectionStateChange(int state);

    void onMsgWrite(int arg0);

    void onMsgBack(byte[] msg);

    void onMsgBack(String msg, String tag);
}
