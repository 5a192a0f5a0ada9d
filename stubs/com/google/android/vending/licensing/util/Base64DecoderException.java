/*
 * Stand-in for the Google Play licensing library's Base64 error, which no registry serves.
 */
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
