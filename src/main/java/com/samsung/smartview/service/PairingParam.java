/*
 * Static helpers that read and write pairing values (library content, PIN code, host IP) in an
 * Android Bundle under fixed string keys. Each call first rejects a null bundle with
 * IllegalArgumentException.
 */
package com.samsung.smartview.service;

import android.os.Bundle;

public final class PairingParam {
    public static String getLibraryContent(Bundle args) {

        validate(args);
        // A missing key yields an empty string rather than null.
        return args.getString("user.library.content", "");
    }

    public static String getPinCode(Bundle args) {
        validate(args);
        return args.getString("user.pin.code", "");
    }

    public static void setHostIp(Bundle args, String hostIpAddress) {
        validate(args);
        args.putString("user.ip.address", hostIpAddress);
    }

    public static void setLibraryContent(Bundle args, String content) {
        validate(args);
        args.putString("user.library.content", content);
    }

    public static void setPinCode(Bundle args, String pinCode) {
        validate(args);
        args.putString("user.pin.code", pinCode);
    }

    private static void validate(Bundle args) {
        if (args == null) throw new IllegalArgumentException("parameters may not be null");
    }
}
