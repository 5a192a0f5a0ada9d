/*
 * Stand-in for the Google Play licensing library's obfuscator; the stand-in policy stores nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
