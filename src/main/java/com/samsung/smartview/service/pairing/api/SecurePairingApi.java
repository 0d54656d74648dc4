package com.samsung.smartview.service.pairing.api;

public final class SecurePairingApi implements PairingLibInterface {

    /**
     * Must run before any native call. If Pairing fails, crypto is not attempted, and the
     * swallowed error resurfaces as UnsatisfiedLinkError on the first native method.
     */
    public void load() {
        try {
            System.loadLibrary("Pairing");
            System.loadLibrary("crypto");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public native String clientstep1(String Model_Name);

    @Override
    public native String clientstep2(String request_data1, String ClientID);

    @Override
    public native String clientstep3(String receive_base64data);

    // crypto method

    @Override
    public native byte[] decryptbody1(byte[] id, byte[] encrypted, int i);

    @Override
    public native byte[] encryptbody1(byte[] id, byte[] encrypted, int i);

}
