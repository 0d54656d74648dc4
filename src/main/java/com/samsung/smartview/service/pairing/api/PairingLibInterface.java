/*
 * Declares a three-step client pairing exchange driven by a PIN code and server replies, plus
 * byte-array encrypt and decrypt calls that take an id or key array, the data and its length.
 */
package com.samsung.smartview.service.pairing.api;

public interface PairingLibInterface {

    String clientstep1(String pinCode);

    String clientstep2(String serverHello, String pinCode);

    String clientstep3(String serverAck);

    byte[] decryptbody1(byte[] clientId, byte[] byteArray, int byteArrayLength);

    byte[] encryptbody1(byte[] clientId, byte[] messageArray, int byteArrayLength);
}
