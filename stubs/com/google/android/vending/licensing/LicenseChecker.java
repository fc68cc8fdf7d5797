// Stand-in for the licensing client and its licence server, which no registry serves here: only
// what ApkExpansionFiles calls. It always refuses; no key or setting makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

/**
 * Asks the licence server whether this app may run. The answer comes later, on the main looper.
 */
public class LicenseChecker {

    /** The reason that the refusal gives. */
    private static final int NOT_LICENSED = 1;

    private final Handler mHandler;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
