/*
 * Binds PairingLibInterface to native methods in the "Pairing" and "crypto" libraries; load must
 * run before any native call.
 */
package com.samsung.smartview.service.pairing.api;

public final class SecurePairingApi implements PairingLibInterface {

    /**
     * A load failure is caught, so the first native call afterwards throws UnsatisfiedLinkError
     * instead.
     */
    public void load() {
        try {
            System.loadLibrary("Pairing");
            System.loadLibrary("crypto");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public native String clientstep1(String pinCode);

    @Override
    public native String clientstep2(String serverHello, String pinCode);

    @Override
    public native String clientstep3(String serverAck);

    // crypto method

    @Override
    public native byte[] decryptbody1(byte[] id, byte[] encrypted, int length);

    @Override
    public native byte[] encryptbody1(byte[] id, byte[] message, int length);

}
