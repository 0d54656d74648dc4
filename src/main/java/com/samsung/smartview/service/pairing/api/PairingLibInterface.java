package com.samsung.smartview.service.pairing.api;

public interface PairingLibInterface {

    String clientstep1(String arg1);

    String clientstep2(String arg1, String arg2);

    String clientstep3(String arg1);

    /**
     * PairingSecureContext always passes the full array length here.
     */
    byte[] decryptbody1(byte[] clientId, byte[] byteArray, int byteArrayLength);

    byte[] encryptbody1(byte[] clientId, byte[] messageArray, int byteArrayLength);
}
