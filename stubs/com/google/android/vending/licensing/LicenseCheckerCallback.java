// Stand-in for the licensing client, which no registry serves here: only what ApkExpansionFiles calls.
package com.google.android.vending.licensing;

/**
 * Receives the licence check's answer.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
