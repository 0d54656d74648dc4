/*
 * Contract for turning message strings into encrypted strings and back, with an integer id for the
 * context.
 */
package com.samsung.smartview.service;

public interface SecureContext {

    String encrypt(String message);
    String decrypt(String message);
    int getId();
}
