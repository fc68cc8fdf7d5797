// Stand-in for the licensing client, which no registry serves here: only what ApkExpansionFiles calls.
package com.google.android.vending.licensing;

/**
 * Would key the obfuscation of stored policy data. The stand-in's policy stores nothing, so
 * nothing is obfuscated.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
