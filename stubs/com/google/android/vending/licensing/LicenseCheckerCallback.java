/*
 * Stand-in for the Google Play licensing library's callback interface, which no registry serves.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
