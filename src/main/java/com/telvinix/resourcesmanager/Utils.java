package com.telvinix.resourcesmanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.File;

/**
 * Класс со вспомогательными методами
 */
final class Utils {

    /** Тег для логгера */
    private static final String TAG = "TelvinixResourceManager";
    private static final int CONNECT_TIMEOUT = 600;
    private static final int READ_TIMEOUT = 6000;

    private Utils() {

    }

    interface DeleteFilter {
        /**
         * Коллбек для фильтрации удаления.
         *
         * @param fileName имя файла.
         * @return значение true подходит для удаления.
         */
        boolean check(String fileName);
    }

    /**
     * Рекурсивное удаление папки или файла.
     *
     * @param file локальный системный путь к удаляемому файлу.
     */
    static void delete(File file) {
        // Children are deleted depth-first, and the directory only if it ended up empty. Failed
        // deletions are ignored, so one undeletable child keeps all its parents.
        if (file.isDirectory()) {
            if (file.list().length == 0) {
                file.delete();
            } else {
                for (String child : file.list()) {
                    delete(new File(file, child));
                }

                if (file.list().length == 0) {
                    file.delete();
                }
            }

        } else {
            file.delete();
        }
    }

    /**
     * Проверка доступной памяти на устройстве.
     *
     * @param path путь к папке.
     * @return доступная память в байтах.
     */
    static double getAvailableMemory(String path) {
        StatFs stat = new StatFs(path);
        // Computed in double so large cards do not overflow int. For example, 2,000,000 blocks of
        // 4096 bytes give 8,192,000,000 bytes.
        return (double) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Возвращает директорию файлов приложения
     *
     * @param context контекст
     * @return директория
     */
    static File getExternalFilesDir(Context context) {
        File appFiles;
        // API 8 introduced Context.getExternalFilesDir. Older versions build the same
        // Android/data/<package>/files path by hand. Unlike ApkExpansionFiles.getExternalFilesDir,
        // this returns a File.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            appFiles = context.getExternalFilesDir(null);
            if (appFiles == null) {
                appFiles = context.getFilesDir();
            }
        } else {
            String packageName = context.getPackageName();
            File externalPath = Environment.getExternalStorageDirectory();
            appFiles = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
            if (!appFiles.exists()) {
                appFiles.mkdirs();
            }
        }
        return appFiles;
    }

    /**
     * Вывод ошибки в лог
     *
     * @param message сообщение
     */
    static void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * Вывод ошибки в лог
     *
     * @param message сообщение
     * @param e       исключение
     */
    static void logError(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /**
     * Вывод предупреждения в лог
     *
     * @param message сообщение
     */
    static void logWarn(String message) {
        Log.w(TAG, message);
    }

    public static void runAutoCloseActivity(Context context) {
        Intent intent = new Intent(context, AutoCloseActivity.class);
        context.startActivity(intent);

    }

    public static boolean writeExternalStorageGranted(Context context) {
        // Below API 23 permissions are granted at install, so this is true. Otherwise both read
        // and write must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && (isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only one pending request is tracked. A later call replaces the stored callback.
     */
    public static void requestPermissions(Context context, RequestPermissionsCallback callback) {
        RequestPermissionsActivity.callback = callback;
        Intent intent = new Intent(context, RequestPermissionsActivity.class);
        context.startActivity(intent);
    }
}
