/*
 * Implements SecureContext by passing strings through the pairing library's byte-array encrypt and
 * decrypt calls, using a shared key's bytes. Encrypted data travels as text such as "[12,200,7]".
 * encrypt maps each signed byte to 0–255 and prints the list; decrypt parses that list back into
 * bytes before decrypting.
 */
package com.samsung.smartview.service;

import com.ixveren.myav.StringsAndThings;
import com.samsung.smartview.service.pairing.api.PairingLibInterface;

import java.util.Arrays;

public class PairingSecureContext implements SecureContext {

    private static final int UN_SIGN_INT_MASK = 0xFF;
    private final PairingLibInterface securePairingApi;

    public PairingSecureContext(PairingLibInterface securePairingApi) {
        this.securePairingApi = securePairingApi;
    }

    /**
     * Masks to the low 8 bits, so byte -1 becomes 255 and byte 12 stays 12.
     */
    public static int unsignedToBytes(byte b) {
        return b & UN_SIGN_INT_MASK;
    }

    @Override
    public String decrypt(String response) {

        String sessionKey = StringsAndThings.samsungPairingKey;
        // the response is a bracketed, comma-separated list of byte values, e.g. "[1,2,3]"
        String responseSubstring = response.substring(1, response.length() - 1);
        String[] responseToArray = responseSubstring.split(",");
        byte[] byteArray = new byte[responseToArray.length];
        for (int i = 0; i < responseToArray.length; i++) {
            // byteValue wraps values above 127, so 200 becomes -56, undoing encrypt's unsigned
            // mapping.
            byteArray[i] = Integer.valueOf(responseToArray[i].trim()).byteValue();
        }
        byte[] returnArray = securePairingApi.decryptbody1(sessionKey.getBytes(), byteArray, byteArray.length);
        return new String(returnArray);
    }

    @Override
    public String encrypt(String message) {
        if (message == null) return null;

        String sessionKey = StringsAndThings.samsungPairingKey;
        byte[] messageArray = message.getBytes();
        if (messageArray == null) return null;

        messageArray = securePairingApi.encryptbody1(sessionKey.getBytes(), messageArray, messageArray.length);

        int[] intMessage = new int[messageArray.length];
        for (int i = 0; i < intMessage.length; i++) {
            intMessage[i] = unsignedToBytes(messageArray[i]);
        }

        // serialized as a bracketed list of unsigned byte values without spaces
        String returnValue = Arrays.toString(intMessage);

        // Arrays.toString gives "[12, 200]"; removing spaces yields the "[12,200]" form that
        // decrypt parses.
        return returnValue.replace(" ", "");

    }

    @Override
    public int getId() {
        // Identifies this context by the constant 1.
        return 1;
    }

}
