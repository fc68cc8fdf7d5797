/*
 * Runs a Play licensing check through APKExpansionPolicy and exposes the expansion file names,
 * URLs and count that it returns, plus helpers for the obb directory and for removing older
 * expansion files. All state is static: start or checkLicense stores the context, rebuilds the
 * policy and sets sCheckSuccess from the asynchronous result. The getters answer only once that
 * state is CHECK_ALLOW. Results reach listeners through sCallback (set by setCallback and used by
 * start) or through the callback passed to checkLicense. getExpansionFilesDir() with no argument
 * reads sContext, so start or checkLicense must run first.
 */
package com.telvinix.resourcesmanager;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Класс с вспомогательными методами для работы с файлами расширения
 */
class ApkExpansionFiles {

    private static Context sContext = null;
    private static AESObfuscator sObfuscator = null;
    private static APKExpansionPolicy sAep = null;
    private static String sBase64PublicKey;
    private static LicenseChecker sChecker;
    private static String sDeviceId;

    /** Состояние проверки */
    private static final int CHECK_WAIT = 0;
    private static final int CHECK_ALLOW = 1;
    private static final int CHECK_NOT_ALLOW = 2;
    private static final int CHECK_ERROR = 3;
    /**
     * Holds one of the CHECK_ constants. It begins at CHECK_WAIT, and start and checkLicense set
     * it back there before each new check.
     */
    private static int sCheckSuccess = 0;

    private static ApkExpansionFilesCallback sCallback = null;

    /**
     * Indices passed as urlIndex to getExpansionURL and getExpansionFileName.
     */
    static final int MAIN_FILE_URL_INDEX = 0;
    static final int PATCH_FILE_URL_INDEX = 1;

    /** Соль для AESObfuscator (подставьте собственное значение) */
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Удалить старые файлы
     * @param newFile имя нового файла, заливаемого на диск
     */
    static void deleteOldVersion(final String newFile) {
        try {
            // Takes the prefix up to the first dot, e.g. "main" for "main.5.pkg.obb". A name with
            // no dot throws here, and the catch only logs a warning.
            String type = newFile.substring(0, newFile.indexOf("."));
            final int newFileVersion = getExpansionFileVersion(newFile);
            File downloadsDir = new File(getExpansionFilesDir());
            if (downloadsDir.exists()) {
                File[] downloads = downloadsDir.listFiles(
                        new FilenameFilter() {
                            public boolean accept(File dir, String filename) {
                                return filename.startsWith(type);
                            }
                        }
                );
                for (File f : downloads) {
                    int existingFileVersion = getExpansionFileVersion(f.getName());
                    // With a new version of 5, main.3 is deleted and main.5 is kept. Names whose
                    // version cannot be read count as 0, so they are removed whenever the new
                    // version is above 0.
                    if (existingFileVersion < newFileVersion) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ex) {
            Utils.logWarn("deleteOldversion error");
        }
    }

    /**
     * Возвращается имя файла расширения, соответствует переданному urlIndex,
     * полученное от Google.
     * @param urlIndex индекс адреса файла расширения
     * @return имя файла
     */
    static String getExpansionFileName(int urlIndex) {
        // Before an allow result, sAep may hold no response data, so null is returned without
        // asking it.
        if (sCheckSuccess == CHECK_ALLOW)
            return sAep.getExpansionFileName(urlIndex);
        else return null;
    }

    /**
     * Текущее количество файлов расширения согласно данным от Google
     * @return текущее количество файлов расширения
     */
    static int getExpansionFilesCount() {
        if (sCheckSuccess == CHECK_ALLOW)
            return sAep.getExpansionURLCount();
        else return 0;
    }

    /**
     * Директория файлов приложения (внешняя, либо внутренняя, если внешняя недоступна)
     * @param context контекст
     * @return путь к директории или пустая строка
     */
    static String getExternalFilesDir(Context context) {
        File appFiles = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable. An empty string is
        // returned only if both directories are null.
        if (appFiles == null) {
            appFiles = context.getFilesDir();
        }
        return ((appFiles == null) ? "" : appFiles.getAbsolutePath());
    }

    static String getExpansionFilesDir() {
        return getExpansionFilesDir(sContext);
    }

    /**
     * Возвращает директорию для файлов расширения
     * @param context контекст
     * @return путь к директории
     */
    static String getExpansionFilesDir(Context context) {
        // The path ends with a slash so callers can append a file name. Missing directories are
        // created before returning.
        String ret = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + context.getPackageName() + "/";
        File f = new File(ret);
        if (!f.exists())
            f.mkdirs();
        return ret;
    }

    /**
     * Возвращается адрес файла расширения, соответствует переданному urlIndex,
     * полученное от Google.
     * @param urlIndex индекс адреса файла расширения
     * @return адрес файла расширения
     */
    static String getExpansionURL(int urlIndex) {
        if (sCheckSuccess == CHECK_ALLOW)
            return sAep.getExpansionURL(urlIndex);
        else return null;
    }

    /**
     * Установка callback
     * @param callback вызывается после проверки
     */
    static void setCallback(ApkExpansionFilesCallback callback) {
        // A result that already exists is delivered at once. While the state is still CHECK_WAIT
        // nothing fires here, and start's listener invokes the stored callback later.
        switch (sCheckSuccess) {
            case CHECK_ALLOW:
                callback.onSuccess();
                break;
            case CHECK_NOT_ALLOW:
            case CHECK_ERROR:
                callback.onError(-1);
                break;
        }
        sCallback = callback;
    }

    /**
     * Проверка получения файла расширения
     * @param ctx контекст
     * @param public_key ключ проверки лицензий
     */
    static void start(Context ctx, String public_key) {
        try {
            sContext = ctx;
            // Reset so that the getters return nothing until the new check answers.
            sCheckSuccess = CHECK_WAIT;

            // Проверка лицензии
            sDeviceId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            sObfuscator = new AESObfuscator(SALT, sContext.getPackageName(), sDeviceId);
            sAep = new APKExpansionPolicy(sContext, sObfuscator);
            // Clears any previously stored policy so that only the new response decides the URLs
            // and file names.
            sAep.resetPolicy();

            sBase64PublicKey = public_key;

            sChecker = new LicenseChecker(sContext, sAep, sBase64PublicKey);
            // checkAccess answers asynchronously. Each listener records the state before notifying
            // sCallback, so a callback registered later through setCallback still receives the
            // result.
            sChecker.checkAccess(new LicenseCheckerCallback() {
                @Override
                public void allow(int reason) {
                    sCheckSuccess = CHECK_ALLOW;
                    if (sCallback != null)
                        sCallback.onSuccess();
                    Utils.logWarn("Check allowed");
                }

                @Override
                public void applicationError(int errorCode) {
                    sCheckSuccess = CHECK_ERROR;
                    if (sCallback != null)
                        sCallback.onError(sCheckSuccess);
                    Utils.logWarn("Check error. errorCode=" + ((Integer) errorCode).toString());
                }

                @Override
                public void dontAllow(int reason) {
                    sCheckSuccess = CHECK_NOT_ALLOW;
                    if (sCallback != null)
                        sCallback.onError(sCheckSuccess);
                    Utils.logWarn("Check did not allow. reason=" + ((Integer) reason).toString());
                }
            });
        } catch (Exception ex) {
        }
    }

    public static void checkLicense(Context ctx, String public_key, final ApkExpansionFilesCallback callback) {
        // An earlier allow is reused: the callback gets onSuccess synchronously and no new check
        // is made.
        if (sCheckSuccess != CHECK_ALLOW) {
            try {
                sContext = ctx;
                sCheckSuccess = CHECK_WAIT;

                // Проверка лицензии
                sDeviceId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                sObfuscator = new AESObfuscator(SALT, sContext.getPackageName(), sDeviceId);
                sAep = new APKExpansionPolicy(sContext, sObfuscator);
                sAep.resetPolicy();

                sBase64PublicKey = public_key;

                sChecker = new LicenseChecker(sContext, sAep, sBase64PublicKey);
                // Unlike in start, these listeners report to the given callback, passing the
                // library's reason or error code, and do not use sCallback.
                sChecker.checkAccess(new LicenseCheckerCallback() {
                    @Override
                    public void allow(int reason) {
                        sCheckSuccess = CHECK_ALLOW;
                        Utils.logWarn("Check allowed");
                        callback.onSuccess();
                    }

                    @Override
                    public void applicationError(int errorCode) {
                        sCheckSuccess = CHECK_ERROR;
                        Utils.logWarn("Check error. errorCode=" + ((Integer) errorCode).toString());
                        callback.onError(errorCode);
                    }

                    @Override
                    public void dontAllow(int reason) {
                        sCheckSuccess = CHECK_NOT_ALLOW;
                        Utils.logWarn("Check did not allow. reason=" + ((Integer) reason).toString());
                        callback.onError(reason);
                    }
                });
            } catch (Exception ex) {
            }
        } else {
            callback.onSuccess();
        }
    }

    private static int getExpansionFileVersion(String file) {
        // Group 4 is the digits after "main." or "patch.". replaceAll rewrites the matched text to
        // them, so "patch.7.pkg.obb" becomes "7".
        Pattern versionPattern = Pattern.compile("((main)|(patch))\\.([0-9]+)\\..*");
        String version = versionPattern.matcher(file).replaceAll("$4");
        int ret;
        // A name that does not fit the pattern is left unchanged, fails to parse and yields 0.
        try {
            ret = Integer.parseInt(version);
        } catch (NumberFormatException nfe) {
            ret = 0;
        }
        if ((version == null) || (version.length() == 0))
            ret = 0;
        return ret;
    }

}
