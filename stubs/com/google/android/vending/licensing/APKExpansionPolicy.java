// Stand-in for the licensing client, which no registry serves here: only what ApkExpansionFiles calls.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the expansion files that a licence server's answer names. The stand-in's server never
 * allows, so no names or URLs are ever added.
 */
public class APKExpansionPolicy {

    private final List<String> mFileNames = new ArrayList<>();
    private final List<String> mUrls = new ArrayList<>();

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    /** Forgets all expansion data held so far. */
    public void resetPolicy() {
        mFileNames.clear();
        mUrls.clear();
    }

    public int getExpansionURLCount() {
        return mUrls.size();
    }

    public String getExpansionURL(int index) {
        return index >= 0 && index < mUrls.size() ? mUrls.get(index) : null;
    }

    public String getExpansionFileName(int index) {
        return index >= 0 && index < mFileNames.size() ? mFileNames.get(index) : null;
    }
}
